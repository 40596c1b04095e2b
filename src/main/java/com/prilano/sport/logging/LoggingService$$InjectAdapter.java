/*
 * Adapts LoggingService to the dependency-injection graph by resolving its four dependencies and
 * copying their values into the service's injected fields. The linker calls attach to look up the
 * bindings by type-name key, getDependencies lists them as member-injection dependencies, and get
 * builds and fills an instance.
 */
package com.prilano.sport.logging;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.HttpUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements Provider<LoggingService>, MembersInjector<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The third argument, true, marks the binding as a singleton, which matches the @Singleton
    // annotation on LoggingService.
    super("com.prilano.sport.logging.LoggingService", "members/com.prilano.sport.logging.LoggingService", true, LoggingService.class);
  }

  @Override public void attach(Linker linker) {
    // Keys are fully qualified type names. Until attach runs these fields are null, and get or
    // injectMembers would fail.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.prilano.sport.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.prilano.sport.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.prilano.sport.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four dependencies are field injections, so getBindings is left empty.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public LoggingService get() {
    LoggingService result = new LoggingService();
    // Field values are assigned after the constructor returns, so the constructor cannot use them.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(LoggingService object) {
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
