/*
 * Binds DeviceApi into the Dagger graph. attach resolves DeviceUtils, NetworkUtils and
 * PurchasingServiceFactory for the constructor, plus JsApiService as a members-only binding.
 * getDependencies reports these to the graph, and get builds the instance from the three services
 * before injecting the superclass fields. attach must run before get, since all bindings start
 * null.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.purchasing.PurchasingServiceFactory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with constructor injection.
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements Provider<DeviceApi>, MembersInjector<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // The true argument marks the binding as a singleton, which matches @Singleton on DeviceApi.
    super("com.prilano.sport.jsapi.DeviceApi", "members/com.prilano.sport.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.prilano.sport.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.prilano.sport.purchasing.PurchasingServiceFactory", DeviceApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.prilano.sport.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    // The superclass binding goes in the members set, not the get set, because it is only used to
    // inject fields into an already built DeviceApi and never to create one.
    injectMembersBindings.add(supertype);
  }

  @Override public DeviceApi get() {
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
