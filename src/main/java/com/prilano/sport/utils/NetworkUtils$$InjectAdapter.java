package com.prilano.sport.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.prilano.sport.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code NetworkUtils} that injects dependencies into public fields
 * and delegates to a compiler-generated package-private constructor to inject a fresh
 * instance. This injector also implements {@link Provider} to delegate to the public
 * no-arg constructor if the class lacks its own @Inject annotation.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  /**
   * Filled by attach() before get() is called; get() would throw NullPointerException if used
   * before linking.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The final argument true marks the binding as a singleton, matching @Singleton on
    // NetworkUtils.
    super("com.prilano.sport.utils.NetworkUtils", "members/com.prilano.sport.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // The keys are fully qualified class names and must match the provider keys in the object
    // graph, or linking fails.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are constructor dependencies, so none go into the members-injection set.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // Arguments are in constructor order; reordering the constructor parameters means changing
    // this call to match.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}
