/*
 * Dagger binding that builds WebViewClientFactory with its no-argument constructor and injects no
 * members.
 */
package com.prilano.sport.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
    public WebViewClientFactory$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // the class.
        super("com.prilano.sport.webview.WebViewClientFactory", "members/com.prilano.sport.webview.WebViewClientFactory", true, WebViewClientFactory.class);
    }

    @Override public WebViewClientFactory get() {
        return new WebViewClientFactory();
    }
}
