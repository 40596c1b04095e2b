/*
 * Binds ConfigurationApi into the Dagger graph. attach resolves DeviceUtils and
 * ExternalIntentHandler as constructor dependencies and JsApiService as a members-only binding,
 * and getDependencies reports all three. get constructs the object from the two resolved services,
 * then injects the superclass fields. attach has to run first, since every binding field is null
 * until it does.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with constructor injection.
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements Provider<ConfigurationApi>, MembersInjector<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // The false argument makes this a non-singleton binding, so each get call builds a fresh
    // ConfigurationApi, unlike the other API bindings here.
    super("com.prilano.sport.jsapi.ConfigurationApi", "members/com.prilano.sport.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.prilano.sport.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.prilano.sport.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override public ConfigurationApi get() {
    // The arguments resolve in the order DeviceUtils then ExternalIntentHandler, matching the
    // constructor signature.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
