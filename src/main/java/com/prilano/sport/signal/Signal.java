package com.prilano.sport.signal;

/**
 * A typed event source. Handlers receive the data passed to a dispatch.
 */
public interface Signal<T> {
    public interface Handler<T> {
        void onDispatch(T data);
    }

    /**
     * Adds a listener to listen for dispatch messages.
     * <p/>
     * If the same handler is added twice then it is added only once.
     * <p/>
     * The handler is held weakly; it stays bound to this Signal until it is removed or garbage
     * collected.
     *
     * @param handler listener to bind to the Signal
     */
    void add(Handler<T> handler);

    /**
     * Adds a handler to be called just one time. If the same handler is added twice it will only be
     * called once. The listener will be removed after the first time dispatched; until then it is
     * held weakly and may also go away when it is garbage collected.
     *
     * @param handler Handler to bind to the Signal
     */
    void addOnce(Handler<T> handler);

    /**
     * Removes the Handler from the signals callbacks.
     * <p/>
     * If there is no such handler tied to the signal this is a no-op.
     *
     * @param handler Handler to remove from the Signal.
     */
    void remove(Handler<T> handler);

    /**
     * Removes all handlers bound to the signal. This would include both
     * handlers added via the 'add' and 'addOnce' functions.
     */
    void removeAll();
}
