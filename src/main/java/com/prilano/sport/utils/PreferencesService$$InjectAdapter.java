package com.prilano.sport.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code PreferencesService} that injects dependencies into public fields
 * and delegates to a compiler-generated package-private constructor to inject a fresh
 * instance. This injector also implements {@link Provider} to delegate to the public
 * no-arg constructor if the class lacks its own @Inject annotation.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // The final argument true makes this binding a singleton, matching @Singleton on
    // PreferencesService.
    super("com.prilano.sport.utils.PreferencesService", "members/com.prilano.sport.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    // Resolved by class-name key; a SharedPreferencesFactory binding must exist in the graph or
    // linking fails.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.prilano.sport.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    // Valid only after attach(); the factory binding is null before linking.
    return new PreferencesService(sharedPreferencesFactory.get());
  }

}
