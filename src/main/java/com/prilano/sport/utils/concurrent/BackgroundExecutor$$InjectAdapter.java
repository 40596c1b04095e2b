/*
 * Dagger binding for BackgroundExecutor: get calls the no-argument constructor, and the true flag
 * passed to Binding marks it as a singleton, so Dagger keeps the first instance.
 */
package com.prilano.sport.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link BackgroundExecutor}
 *
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("com.prilano.sport.utils.concurrent.BackgroundExecutor", "members/com.prilano.sport.utils.concurrent.BackgroundExecutor", true,  BackgroundExecutor.class);
  }
  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }
}
