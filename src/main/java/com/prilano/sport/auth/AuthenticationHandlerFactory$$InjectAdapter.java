/*
 * Dagger binding that builds AuthenticationHandlerFactory and injects its LibraryModel field.
 * attach resolves the LibraryModel binding by key and must run before get or injectMembers.
 */
package com.prilano.sport.auth;

import com.prilano.sport.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
    implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory>{
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The true flag makes this a singleton binding, so one factory instance is shared.
    super("com.prilano.sport.auth.AuthenticationHandlerFactory", "members/com.prilano.sport.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.prilano.sport.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_libraryModel);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    // Writes the package-visible field directly, so the factory's LibraryModel is only set after
    // its empty constructor has run.
    object._libraryModel = _libraryModel.get();
  }
}
