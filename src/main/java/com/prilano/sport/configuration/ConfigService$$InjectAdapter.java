/*
 * Dagger binding that builds ConfigService through its constructor. attach looks up the
 * ConfigXmlParser and HttpUtils bindings by key, getDependencies reports both as dependencies
 * needed by get, and get pulls one instance from each to construct the service. attach must run
 * before get or getDependencies, because both fields stay null until then.
 */
package com.prilano.sport.configuration;

import com.prilano.sport.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code @Injected} members.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton annotation on
    // ConfigService.
    super("com.prilano.sport.configuration.ConfigService", "members/com.prilano.sport.configuration.ConfigService", true, ConfigService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>) linker.requestBinding("com.prilano.sport.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.prilano.sport.utils.HttpUtils", ConfigService.class);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    // Constructor argument order must match ConfigService's constructor: parser first, then HTTP
    // helper.
    ConfigService result = new ConfigService(configParser.get(), httpUtils.get());
    return result;
  }
}
