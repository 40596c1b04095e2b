/*
 * Dagger binding that supplies BitmapUtils: it declares no dependencies, so get() just calls the
 * no-argument constructor.
 */
package com.prilano.sport.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Implements Dagger's Provider & Binding interface.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils>
        implements
                Provider<BitmapUtils> {

    public BitmapUtils$$InjectAdapter() {
        // The third argument, true, marks the binding as singleton, matching the @Singleton
        // annotation on BitmapUtils.
        super("com.prilano.sport.utils.BitmapUtils",
                "members/com.prilano.sport.utils.BitmapUtils",
                true,
                com.prilano.sport.utils.BitmapUtils.class);
    }

    @Override
    public com.prilano.sport.utils.BitmapUtils get() {
         return new com.prilano.sport.utils.BitmapUtils();
    }
}
