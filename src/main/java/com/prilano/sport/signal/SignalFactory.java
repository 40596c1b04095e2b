package com.prilano.sport.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {
    @Inject
    public SignalFactory() {
    }

    /**
     * Each call returns an independent signal that has no handlers yet.
     */
    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    /**
     * Threadsafe implementation of a Signal
     *
     * @param <T> type of data being passed to Signal handlers
     */
    public static class SignalImpl<T> implements Signal<T> {
        /**
         * Maps each handler to whether it is one-shot. A weak key means a handler nobody else
         * references can vanish silently. Duplicates collapse into one entry.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners;

        private SignalImpl() {
            _listeners = new WeakHashMap<Handler<T>, Boolean>();
        }

        @Override
        public void add(Handler<T> handler) {
            synchronized (this) {
                // Adding a handler already registered with addOnce turns it into a permanent
                // handler, and the reverse also holds.
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        /**
         * Takes a snapshot of the handlers under the lock and removes one-shot entries during that
         * same pass. The handlers are then called outside the lock.
         */
        public void dispatch(T data) {
            // This function must be safe to call while listeners may be in the process of being modified by another thread
            List<Handler<T>> handlers = new ArrayList<Handler<T>>();
            synchronized (this) {
                // Grab the list of handlers in a synchronized way so that we won't get an exception due to
                // the _listeners list being modified while we are iterating over it.
                    Iterator<Map.Entry<Handler<T>, Boolean>> itr = _listeners.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<Handler<T>, Boolean> entry = itr.next();
                        handlers.add(entry.getKey());
                        if (entry.getValue()) {
                            // Removed before the call, so a one-shot handler fires at most once
                            // even if dispatches run concurrently.
                            itr.remove();
                        }
                    }
            }

            // Call all the listeners without holding the lock so that they can modify the _listeners list without
            // affecting our loop. It is up to the client to ensure that there is no way the listeners could
            // receive data from multiple threads at the same time in a non-threadsafe way.
            for (Handler<T> handler : handlers) {
                // A handler that throws stops the rest of the snapshot from being called. One-shot
                // handlers later in the list are still already removed.
                handler.onDispatch(data);
            }
        }

    }
}
