/*
 * Exposes a signaling list's add, remove and reorder signals plus read access: iteration, size,
 * indexed get and array copying.
 */
package com.prilano.sport.signal.collection;

import com.prilano.sport.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E> {

    public Signal<List<E>> getAddSignal();
    public Signal<List<E>> getRemoveSignal();
    public Signal<List<E>> getReorderSignal();

    public int size();
    public E get(int i);
    public <T> T[] toArray(T[] array);
}
