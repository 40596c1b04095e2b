/*
 * Lets the Dagger object graph provide HttpUrlConnectionFactory: get calls the no-argument
 * constructor, since the factory has no injected fields.
 */
package com.prilano.sport.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This code is generated automatically by Dagger 'compile time' tool: annotation processor.
 */
@SuppressWarnings("all")
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {
  public HttpUrlConnectionFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, so the graph keeps one instance.
    super("com.prilano.sport.net.HttpUrlConnectionFactory", "members/com.prilano.sport.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override
  public HttpUrlConnectionFactory get() {
    return new HttpUrlConnectionFactory();
  }
}
