/*
 * Dagger binding that fills the injected field of an EntitlementBannerView that already exists; it
 * never creates one. attach must run before injectMembers, because it resolves the WebViewUtils
 * binding that injectMembers reads.
 */
package com.prilano.sport.library;

import com.prilano.sport.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the fields of an {@link EntitlementBannerView}.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
  private Binding<com.prilano.sport.web.WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    // A null provide key and a false singleton flag make this a members-only binding, keyed by the
    // members/ name.
    super(null, "members/com.prilano.sport.library.EntitlementBannerView", false, EntitlementBannerView.class);
  }

  @Override
  public void attach(Linker linker) {
    _webViewUtils = (Binding<com.prilano.sport.web.WebViewUtils>) linker.requestBinding("com.prilano.sport.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object) {
    object._webViewUtils = _webViewUtils.get();
  }

}
