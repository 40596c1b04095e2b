/*
 * Pairs a signal payload with the object that sent it; neither changes after construction.
 */
package com.prilano.sport.signal;

public class SignalMessage<T> {
    private T _data;
    private Object _sender;

    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    public T getData() {
        return _data;
    }

    public Object getSender() {
        return _sender;
    }
}
