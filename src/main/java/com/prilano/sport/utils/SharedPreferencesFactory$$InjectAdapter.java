package com.prilano.sport.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding for {@code SharedPreferencesFactory}.
 * <p/>
 * The {@code get} method creates a new instance of {@code SharedPreferencesFactory}.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory>
{
    public SharedPreferencesFactory$$InjectAdapter()
    {
        // Passing true marks the binding a singleton; it has no members to inject.
        super("com.prilano.sport.utils.SharedPreferencesFactory", "members/com.prilano.sport.utils.SharedPreferencesFactory", true,
                SharedPreferencesFactory.class);
    }


    @Override
    public SharedPreferencesFactory get()
    {
        // This has no dependencies, so no attach or injection step is needed.
        SharedPreferencesFactory result = new SharedPreferencesFactory();
        return result;
    }
}
