/*
 * Injects the eight service fields of LibraryApiMediator. attach resolves a binding for each
 * service type plus the JsApiMediator members binding. injectMembers fills each field from its
 * binding and then lets the supertype binding fill inherited fields such as _threadUtils. The
 * mediator is built with its WebView by a plain constructor call, so this binding only fills an
 * existing instance.
 */
package com.prilano.sport.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} subclass for the {@code members-injected} class {@link LibraryApiMediator}.
 */
public final class LibraryApiMediator$$InjectAdapter
    extends Binding<LibraryApiMediator>
    implements MembersInjector<LibraryApiMediator> {

  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    // A null provide key means the graph can inject into an existing LibraryApiMediator but can
    // never provide one; false marks the binding as not a singleton.
    super(null, "members/com.prilano.sport.jsapi.LibraryApiMediator", false, LibraryApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>)linker.requestBinding("com.prilano.sport.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>)linker.requestBinding("com.prilano.sport.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>)linker.requestBinding("com.prilano.sport.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>)linker.requestBinding("com.prilano.sport.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>)linker.requestBinding("com.prilano.sport.jsapi.DeviceApi", LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>)linker.requestBinding("com.prilano.sport.jsapi.SettingsApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>)linker.requestBinding("com.prilano.sport.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>)linker.requestBinding("com.prilano.sport.jsapi.AnalyticsApi", LibraryApiMediator.class);
    // Requested by its members key, the supertype binding injects JsApiMediator's fields into the
    // same object instead of building a separate JsApiMediator.
    supertype = (Binding<JsApiMediator>)linker.requestBinding("members/com.prilano.sport.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableBindings) {
    // No dependency is a constructor argument, so all of them go into the second set and the first
    // stays empty.
    injectableBindings.add(_authenticationApi);
    injectableBindings.add(_libraryApi);
    injectableBindings.add(_transactionApi);
    injectableBindings.add(_dialogApi);
    injectableBindings.add(_deviceApi);
    injectableBindings.add(_settingsApi);
    injectableBindings.add(_configurationApi);
    injectableBindings.add(_analyticsApi);
    injectableBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(LibraryApiMediator object) {
    // LibraryApi is marked @Singleton, so every mediator receives the same instance; this is why
    // JsApiService keeps a set of mediators.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // Subclass fields are filled first and then the inherited ones. Both happen during the
    // JsApiMediator constructor, before LibraryApiMediator's constructor body reads them.
    supertype.injectMembers(object);
  }
}
