/*
 * Dagger binding that creates InAppBrowserFragment instances and fills their three injected
 * fields. attach must run first: it looks up the bindings for WebViewUtils, ExternalIntentHandler
 * and WebViewClientFactory through the linker by key, and get and injectMembers read those
 * bindings. get builds a fragment and then injects it. getDependencies reports the three bindings
 * so the graph can link and check them.
 */
package com.prilano.sport.webview;

import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements Provider<InAppBrowserFragment>, MembersInjector<InAppBrowserFragment> {
    private Binding<WebViewUtils> _webViewUtils;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<WebViewClientFactory> _webViewClientFactory;

    public InAppBrowserFragment$$InjectAdapter() {
        // The provide key and the members key both name the fragment; the false flag marks the
        // binding as not a singleton, so each get call builds a new fragment.
        super("com.prilano.sport.webview.InAppBrowserFragment", "members/com.prilano.sport.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
    }

    @Override public void attach(Linker linker) {
        _webViewUtils = (Binding<com.prilano.sport.web.WebViewUtils>) linker.requestBinding("com.prilano.sport.web.WebViewUtils", InAppBrowserFragment.class);
        _externalIntentHandler = (Binding<com.prilano.sport.utils.ExternalIntentHandler>) linker.requestBinding("com.prilano.sport.utils.ExternalIntentHandler", InAppBrowserFragment.class);
        _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("com.prilano.sport.webview.WebViewClientFactory", InAppBrowserFragment.class);
    }

    @Override public InAppBrowserFragment get() {
        InAppBrowserFragment result = new InAppBrowserFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Each field gets whatever its binding's get returns at call time, so attach must have run or
     * these bindings are still null.
     */
    @Override public void injectMembers(InAppBrowserFragment object) {
        object._webViewUtils = _webViewUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._webViewClientFactory = _webViewClientFactory.get();
    }

    /**
     * Only members-injection dependencies are reported, since the fragment is built through its
     * no-argument constructor and needs nothing at construction.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_webViewUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_webViewClientFactory);
    }
}
