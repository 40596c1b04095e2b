/*
 * Dagger binding for ScrollerFactory; get constructs a new ScrollerFactory, and the true argument
 * to Binding marks the binding as a singleton so one instance is shared.
 */
package com.prilano.sport.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link ScrollerFactory}
 *
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    super("com.prilano.sport.utils.factories.ScrollerFactory", "members/com.prilano.sport.utils.factories.ScrollerFactory", true,  ScrollerFactory.class);
  }
  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }
}
