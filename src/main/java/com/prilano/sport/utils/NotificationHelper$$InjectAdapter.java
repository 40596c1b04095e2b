package com.prilano.sport.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code NotificationHelper} that injects dependencies into public fields
 * and delegates to a compiler-generated package-private constructor to inject a fresh
 * instance. This injector also implements {@link Provider} to delegate to the public
 * no-arg constructor if the class lacks its own @Inject annotation.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    // No attach or getDependencies here because the constructor takes no arguments.
    super("com.prilano.sport.utils.NotificationHelper", "members/com.prilano.sport.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    return new NotificationHelper();
  }

}
