/*
 * Dagger binding that builds WebViewUtils by calling its no-argument constructor. The true flag
 * passed to the superclass marks the binding as a singleton, so one instance is shared.
 */
package com.prilano.sport.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link WebViewUtils}.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils>
    implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    super("com.prilano.sport.web.WebViewUtils", "members/com.prilano.sport.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override
  public WebViewUtils get() {
    return new WebViewUtils();
  }

}
