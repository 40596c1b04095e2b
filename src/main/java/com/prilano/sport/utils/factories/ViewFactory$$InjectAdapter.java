/*
 * Dagger binding for ViewFactory; get creates one with the no-argument constructor, and the true
 * flag passed to Binding marks the binding as a singleton.
 */
package com.prilano.sport.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link ViewFactory}
 *
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {
  public ViewFactory$$InjectAdapter() {
    super("com.prilano.sport.utils.factories.ViewFactory", "members/com.prilano.sport.utils.factories.ViewFactory", true,  ViewFactory.class);
  }
  @Override
  public ViewFactory get() {
    return new ViewFactory();
  }
}
