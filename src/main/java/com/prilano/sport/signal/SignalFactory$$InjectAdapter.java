package com.prilano.sport.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor. Contains containers for a constructor's dependencies, and can use
 * those dependencies to get a fully-injected instance.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {
    /**
     * The true argument marks SignalFactory as a singleton binding. The class argument names the
     * class that requested it.
     */
    public SignalFactory$$InjectAdapter() {
        super("com.prilano.sport.signal.SignalFactory", "members/com.prilano.sport.signal.SignalFactory", true,
                SignalFactory.class);
    }

    /**
     * Returns an instance.
     */
    @Override
    public SignalFactory get() {
        // SignalFactory has no injected fields, so plain construction is enough.
        return new SignalFactory();
    }
}
