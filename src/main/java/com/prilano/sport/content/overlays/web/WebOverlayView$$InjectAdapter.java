/*
 * Dagger 1 members-injection binding for WebOverlayView. attach resolves two bindings: one for the
 * lifecycle delegate factory and the members binding of the DpsAbstractWebView supertype.
 * getDependencies reports both to the graph. injectMembers fills the field from the first binding
 * and then hands the object to the second. attach must run before getDependencies or
 * injectMembers, since both fields stay null until then.
 */
package com.prilano.sport.content.overlays.web;

import com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory;
import com.prilano.sport.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<WebOverlayView>} implementation which injects the
 * {@code @Inject} annotated fields of {@link WebOverlayView} and its supertype.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> dpsAbstractWebViewBinding;

  public WebOverlayView$$InjectAdapter() {
    // A null provide key with a "members/" key makes this binding inject fields only, never
    // construct the view; false marks it as not a singleton.
    super(null, "members/com.prilano.sport.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>)linker.requestBinding("com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
    // The "members/" key selects the supertype's own injector, so its @Inject fields are filled by
    // its binding rather than here.
    dpsAbstractWebViewBinding = (Binding<DpsAbstractWebView>)linker.requestBinding("members/com.prilano.sport.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(dpsAbstractWebViewBinding);
  }

  @Override public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // The subclass field is set first; the supertype's members are injected afterwards on the same
    // object.
    dpsAbstractWebViewBinding.injectMembers(object);
  }

}
