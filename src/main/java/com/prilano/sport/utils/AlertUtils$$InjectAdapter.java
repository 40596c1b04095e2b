/*
 * Dagger binding for the singleton AlertUtils, which uses field injection: get calls the
 * no-argument constructor, then injectMembers assigns the three services. attach resolves their
 * bindings through the linker and must run first. getDependencies lists them only as injection
 * dependencies, because the constructor takes none.
 */
package com.prilano.sport.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with additional accessors for it's parameters and dependencies.
 *
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<com.prilano.sport.utils.PreferencesService> _preferencesService;
  private Binding<com.prilano.sport.utils.NetworkUtils> _networkUtils;
  private Binding<com.prilano.sport.utils.concurrent.ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so repeated lookups share one AlertUtils.
    super("com.prilano.sport.utils.AlertUtils", "members/com.prilano.sport.utils.AlertUtils", true, com.prilano.sport.utils.AlertUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<com.prilano.sport.utils.PreferencesService>) linker.requestBinding("com.prilano.sport.utils.PreferencesService", com.prilano.sport.utils.AlertUtils.class);
    _networkUtils = (Binding<com.prilano.sport.utils.NetworkUtils>) linker.requestBinding("com.prilano.sport.utils.NetworkUtils", com.prilano.sport.utils.AlertUtils.class);
    _threadUtils = (Binding<com.prilano.sport.utils.concurrent.ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", com.prilano.sport.utils.AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_preferencesService);
    injectBindings.add(_networkUtils);
    injectBindings.add(_threadUtils);
  }

  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AlertUtils object) {
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
