package com.prilano.sport.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code @Injected} members.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // Registers LocalSettingsReader as a singleton keyed by its class name; these strings must
    // track any rename or move.
    super("com.prilano.sport.configuration.LocalSettingsReader", "members/com.prilano.sport.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    // The Context is whatever binding the graph supplies for android.content.Context.
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }
}
