/*
 * Supplies SettingsService instances to the Dagger object graph. attach looks up the four
 * constructor dependencies through the Linker by their key strings, and getDependencies reports
 * them to the graph. get then builds a SettingsService from what each binding provides, so attach
 * must run before get or the binding fields are still null.
 */
package com.prilano.sport.configuration;

import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
    implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The true flag marks this binding as a singleton, so the graph keeps one SettingsService
    // rather than calling get for every injection.
    super("com.prilano.sport.configuration.SettingsService", "members/com.prilano.sport.configuration.SettingsService", true, SettingsService.class);
  }

  @Override
  public void attach(Linker linker) {
    configService = (Binding<ConfigService>) linker.requestBinding("com.prilano.sport.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.prilano.sport.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.prilano.sport.utils.NetworkUtils", SettingsService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencies) {
    injectionBindings.add(configService);
    injectionBindings.add(localSettingsReader);
    injectionBindings.add(backgroundExecutor);
    injectionBindings.add(networkUtils);
  }

  @Override
  public SettingsService get() {
    // Arguments follow the SettingsService constructor order, and each get may build that
    // dependency first.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }
}
