/*
 * Dagger binding for ThreadUtils whose get builds a new instance with the no-argument constructor;
 * the true flag marks the binding as a singleton.
 */
package com.prilano.sport.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link ThreadUtils}
 *
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("com.prilano.sport.utils.concurrent.ThreadUtils", "members/com.prilano.sport.utils.concurrent.ThreadUtils", true,  ThreadUtils.class);
  }
  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }
}
