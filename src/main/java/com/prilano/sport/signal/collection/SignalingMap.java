/*
 * Exposes a signaling map's read operations and its add and remove signals, whose payloads are
 * lists of values. clone lets a holder take a copy without touching the original.
 */
package com.prilano.sport.signal.collection;

import com.prilano.sport.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V> {

    public boolean containsKey(Object key);
    public boolean containsValue(Object value);
    public V get(Object key);
    public boolean isEmpty();
    public Collection<V> values();
    public Set<K> keySet();
    public int size();
    public Signal<List<V>> getAddSignal();
    public Signal<List<V>> getRemoveSignal();
    public Map<K, V> clone();
}
