/*
 * Dagger binding that fills the two injected fields of an HtmlLibraryView that already exists; it
 * never creates one. attach resolves both bindings, getDependencies reports them for validation,
 * and injectMembers copies each resolved instance into the view, so attach has to run first.
 */
package com.prilano.sport.library;

import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the fields of an {@link HtmlLibraryView}.
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<com.prilano.sport.web.WebViewUtils> _webViewUtils;
  private Binding<com.prilano.sport.utils.ExternalIntentHandler> _externalIntentHandler;

  public HtmlLibraryView$$InjectAdapter() {
    // A null provide key and a false flag make this a members-only binding.
    super(null, "members/com.prilano.sport.library.HtmlLibraryView", false, HtmlLibraryView.class);
  }

  @Override
  public void attach(Linker linker) {
    _webViewUtils = (Binding<com.prilano.sport.web.WebViewUtils>) linker.requestBinding("com.prilano.sport.web.WebViewUtils", HtmlLibraryView.class);
    _externalIntentHandler = (Binding<com.prilano.sport.utils.ExternalIntentHandler>) linker.requestBinding("com.prilano.sport.utils.ExternalIntentHandler", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both fields are member dependencies; none are needed for construction.
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public void injectMembers(HtmlLibraryView object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
