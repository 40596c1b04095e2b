/*
 * Dagger binding for AuthenticationFragment that resolves six dependencies by key and writes them
 * straight into the fragment's package-visible fields. attach looks up each binding from the
 * linker, getDependencies reports them for graph validation, and injectMembers copies their
 * current values in. attach must run before get or injectMembers, since the binding fields start
 * out null. get builds a fresh fragment and injects it, while the fragment's own onAttach asks the
 * application graph to inject an instance Android has already created.
 */
package com.prilano.sport.auth;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment>
    implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment>{
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<com.prilano.sport.utils.NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public AuthenticationFragment$$InjectAdapter() {
    // The false flag makes this a non-singleton binding, so each get yields a new fragment; the
    // members key is what members-only injection looks up.
    super("com.prilano.sport.auth.AuthenticationFragment", "members/com.prilano.sport.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.prilano.sport.library.model.LibraryModel", AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.prilano.sport.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.prilano.sport.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
    _networkUtils = (Binding<com.prilano.sport.utils.NetworkUtils>) linker.requestBinding("com.prilano.sport.utils.NetworkUtils", AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.prilano.sport.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }

  /**
   * Both provisioning and member injection need the same six bindings, so all of them go into
   * dependencies and injectableBindings stays empty.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_libraryModel);
    dependencies.add(_authenticationHandlerFactory);
    dependencies.add(_authProgressDialogFactory);
    dependencies.add(_networkUtils);
    dependencies.add(_settingsService);
    dependencies.add(_externalIntentHandler);
  }

  @Override
  public AuthenticationFragment get() {
    AuthenticationFragment result = new AuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationFragment object) {
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
