/*
 * Dagger binding for StreamFactory: get returns a new StreamFactory, and the true flag passed to
 * Binding marks it a singleton so one instance is kept.
 */
package com.prilano.sport.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link StreamFactory}
 *
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    super("com.prilano.sport.utils.factories.StreamFactory", "members/com.prilano.sport.utils.factories.StreamFactory", true,  StreamFactory.class);
  }
  @Override
  public StreamFactory get() {
    return new StreamFactory();
  }
}
