/*
 * Fills an HtmlAssetView's own injected fields, the lifecycle delegate factory, NetworkUtils and
 * ThreadUtils, then hands the same object to the members binding of DpsAbstractWebView so the
 * superclass's fields are filled as well. attach must request all four bindings from the linker
 * first, and getDependencies reports every one of them so they are resolved before injectMembers
 * runs.
 */
package com.prilano.sport.content;

import com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;
import com.prilano.sport.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DpsAbstractWebView> supertype;

    public HtmlAssetView$$InjectAdapter() {
        super(null, "members/com.prilano.sport.content.HtmlAssetView", false, HtmlAssetView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.prilano.sport.utils.NetworkUtils", HtmlAssetView.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", HtmlAssetView.class);
        // The "members/" key gives a binding that injects fields into an existing
        // DpsAbstractWebView, here this same object, rather than one that provides a new instance.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.prilano.sport.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> dependencyBindings) {
        dependencyBindings.add(_contentLifecycleDelegateFactory);
        dependencyBindings.add(_networkUtils);
        dependencyBindings.add(_threadUtils);
        dependencyBindings.add(supertype);
    }

    @Override
    public void injectMembers(HtmlAssetView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        // The superclass fields are filled only after this class's own three fields.
        supertype.injectMembers(object);
    }

}
