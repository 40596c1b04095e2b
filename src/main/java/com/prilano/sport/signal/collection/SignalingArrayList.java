/*
 * ArrayList that announces its changes. Each mutating override calls the ArrayList method first
 * and, if something changed, dispatches a list of the affected elements on the add or remove
 * signal, so listeners see the list already updated. Each instance creates its own signals from a
 * factory held in a static field. Static injection must fill that field before the first instance
 * is built, or the constructor throws a NullPointerException.
 */
package com.prilano.sport.signal.collection;

import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
    private static final long serialVersionUID = 4281171889657403472L;

    /**
     * One factory shared by all instances, assigned by static injection rather than per instance.
     */
    @Inject
    static SignalFactory _signalFactory;
    protected final SignalFactory.SignalImpl<List<E>> _addSignal;
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;

    public SignalingArrayList() {
        super();

        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
        _reorderSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean add(E e) {
        boolean result = false;

        if (super.add(e)) {
            // A fresh one-element list per dispatch keeps the backing list out of listeners'
            // hands.
            List<E> addList = new ArrayList<E>();
            addList.add(e);
            _addSignal.dispatch(addList);
            result = true;
        }

        return result;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);

        List<E> addList = new ArrayList<E>();
        addList.add(element);
        _addSignal.dispatch(addList);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean result = false;

        if (super.addAll(c)) {
            // The payload is a copy of c in c's own order. An empty c makes super.addAll return
            // false, so nothing is dispatched.
            _addSignal.dispatch(new ArrayList<E>(c));
            result = true;
        }

        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean result = false;

        if (super.addAll(index, c)) {
            _addSignal.dispatch(new ArrayList<E>(c));
            result = true;
        }

        return result;
    }

    @Override
    public void clear() {
        if (!this.isEmpty()) {
            @SuppressWarnings("unchecked")
            List<E> removeList = (List<E>) this.clone();
            super.clear();
            _removeSignal.dispatch(removeList);
        }
    }

    @Override
    public E remove(int index) {
        List<E> removeList = new ArrayList<E>();
        E t = super.remove(index);
        if (t != null) {
            removeList.add(t);
            _removeSignal.dispatch(removeList);
        }

        return t;
    }

    @Override
    public boolean remove(Object object) {
        boolean result = false;

        if (super.remove(object)) {
            @SuppressWarnings("unchecked")
            List<E> removeList = new ArrayList<E>();
            // Reports the argument, which equals the removed element but need not be the same
            // object.
            removeList.add((E) object);
            _removeSignal.dispatch(removeList);
            result = true;
        }

        return result;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = false;

        // The signal carries only the elements actually removed, one entry per occurrence.
        List<E> removeList = new ArrayList<E>();
        // This scan must run before super.removeAll deletes the matches. For [a, b, a] with c =
        // {a}, the payload is [a, a].
        for (E e : this) {
            if (c.contains(e)) {
                removeList.add(e);
            }
        }
        if (super.removeAll(c)) {
            _removeSignal.dispatch(removeList);
            result = true;
        }

        return result;
    }

    @Override
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }

}
