/*
 * HashMap that reports value changes on an add and a remove signal, each carrying a list of values
 * rather than keys or entries. Overrides call HashMap first and dispatch afterwards, so listeners
 * see the updated map. The signal factory is a static field that must be set before construction.
 */
package com.prilano.sport.signal.collection;

import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {
    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;
    protected final SignalFactory.SignalImpl<List<V>> _addSignal;
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal;

    public SignalingHashMap() {
        super();

        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
    }

    @Override
    public void clear() {
        // Values are copied before super.clear, because clearing empties the live values view.
        List<V> removeList = new ArrayList<V>(this.values());
        super.clear();

        if (!removeList.isEmpty()) {
            _removeSignal.dispatch(removeList);
        }
    }

    @Override
    public V put(K key, V value) {
        V result = super.put(key, value);
        // Replacing a value dispatches the old value as removed and then the new one as added. A
        // fresh key, or one whose old value was null, dispatches only the add.
        if (result != null) {
            List<V> removeList = new ArrayList<V>();
            removeList.add(result);
            _removeSignal.dispatch(removeList);
        }

        List<V> addList = new ArrayList<V>();
        addList.add(value);
        _addSignal.dispatch(addList);

        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            // Calls super.put directly, so the per-entry signals of put are not emitted. A single
            // add signal carries all of map's values.
            super.put(entry.getKey(), entry.getValue());
        }

        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<V>(map.values()));
        }
    }

    @Override
    public V remove(Object key) {
        List<V> removeList = new ArrayList<V>();
        V value = super.remove(key);
        if (value != null) {
            removeList.add(value);
            _removeSignal.dispatch(removeList);
        }
        return value;
    }

    /**
     * Absent keys, and keys mapped to null, add nothing to the payload. One remove signal carries
     * every removed value, or none fires if nothing was removed.
     */
    public void removeAll(List<? extends K> keys) {
        List<V> removeList = new ArrayList<V>();
        for (K key : keys) {
            V value = super.remove(key);
            if (value != null) {
                removeList.add(value);
            }
        }

        if (!removeList.isEmpty()) {
            _removeSignal.dispatch(removeList);
        }
    }

    @Override
    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Map<K, V> clone() {
        // The copy is a plain HashMap with no signals, so changing it notifies no one.
        return new HashMap<K, V>(this);
    }
}
