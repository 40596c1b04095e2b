/*
 * Binds AuthenticationApi into the Dagger graph. attach resolves AuthenticationProvider as a
 * constructor dependency and JsApiService as a members-only binding, and getDependencies reports
 * both. get constructs the instance with the resolved provider, then injects the superclass fields
 * through injectMembers. Calling get or injectMembers before attach fails, because the binding
 * fields are still null.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with constructor injection.
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements Provider<AuthenticationApi>, MembersInjector<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    super("com.prilano.sport.jsapi.AuthenticationApi", "members/com.prilano.sport.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    // The key is the fully qualified type name, and the linker looks AuthenticationProvider up by
    // this exact string. Moving or renaming that type without updating the key breaks linking.
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.prilano.sport.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.prilano.sport.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
