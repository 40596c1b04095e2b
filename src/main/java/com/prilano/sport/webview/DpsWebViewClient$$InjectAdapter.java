/*
 * Dagger binding that creates DpsWebViewClient and fills its injected fields. attach resolves the
 * NetworkUtils and NavigationController bindings by key, and getDependencies reports both as
 * member-injection dependencies. injectMembers copies each binding's current value into the
 * client's package-private fields. attach must run before get or injectMembers, since both
 * bindings are null until then.
 */
package com.prilano.sport.webview;

import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides and injects {@link DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient>
    implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<NavigationController> _navigationController;

  public DpsWebViewClient$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get returns a new client.
    super("com.prilano.sport.webview.DpsWebViewClient", "members/com.prilano.sport.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.prilano.sport.utils.NetworkUtils", DpsWebViewClient.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.prilano.sport.folioview.controller.NavigationController", DpsWebViewClient.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_navigationController);
  }

  @Override
  public DpsWebViewClient get() {
    // The client's own constructor also injects itself through the application graph, so its
    // fields are set there and then again here.
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
    object._navigationController = _navigationController.get();
  }

}
