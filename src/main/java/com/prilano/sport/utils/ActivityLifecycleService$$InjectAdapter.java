/*
 * Dagger binding that builds ActivityLifecycleService by constructor injection. attach resolves
 * the MainApplication and SignalFactory bindings through the linker, and getDependencies reports
 * both as constructor dependencies. get then passes their instances to the constructor. attach
 * must run before get, otherwise the binding fields are still null.
 */
package com.prilano.sport.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with additional accessors for it's parameters and dependencies.
 *
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<com.prilano.sport.MainApplication> app;
  private Binding<com.prilano.sport.signal.SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so lookups share one service and the
    // constructor's callback registration happens once per binding.
    super("com.prilano.sport.utils.ActivityLifecycleService", "members/com.prilano.sport.utils.ActivityLifecycleService", true, com.prilano.sport.utils.ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<com.prilano.sport.MainApplication>) linker.requestBinding("com.prilano.sport.MainApplication", com.prilano.sport.utils.ActivityLifecycleService.class);
    signalFactory = (Binding<com.prilano.sport.signal.SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", com.prilano.sport.utils.ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
