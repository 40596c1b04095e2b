/*
 * Signal message that adds the previous value; the new value is stored as the base data, so
 * getNewValue equals getData.
 */
package com.prilano.sport.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {
    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }

    public T getNewValue() {
        return getData();
    }

    public T getOldValue() {
        return _oldValue;
    }
}
