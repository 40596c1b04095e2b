/*
 * Dagger binding that builds DirectEntitlementService by constructor injection alone, with no
 * members-injection step. attach looks up one binding per constructor argument, getDependencies
 * reports them so the graph can be checked, and get resolves each binding and passes the values to
 * the constructor. attach has to run before get, because the binding fields stay null until then.
 */
package com.prilano.sport.entitlement;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Adapter for class com.prilano.sport.entitlement.DirectEntitlementService
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {

    private Binding<SignalFactory> signalFactory;
    private Binding<HttpUtils> httpUtils;
    private Binding<SettingsService> settingsService;
    private Binding<DeviceUtils> deviceUtils;
    private Binding<DirectEntitlementParser> xmlParser;

    public DirectEntitlementService$$InjectAdapter() {
        // The true flag marks the binding as singleton, in line with the service's Singleton
        // annotation.
        super("com.prilano.sport.entitlement.DirectEntitlementService", "members/com.prilano.sport.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
    }

    @Override
    public void attach(Linker linker) {
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", DirectEntitlementService.class);
        httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.prilano.sport.utils.HttpUtils", DirectEntitlementService.class);
        settingsService = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", DirectEntitlementService.class);
        deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", DirectEntitlementService.class);
        // The parser is requested by its provide key, so the service receives the instance built
        // by the parser's own adapter.
        xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.prilano.sport.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into getBindings rather than injectMembersBindings, since each one is needed
        // to call the constructor in get.
        getBindings.add(signalFactory);
        getBindings.add(httpUtils);
        getBindings.add(settingsService);
        getBindings.add(deviceUtils);
        getBindings.add(xmlParser);
    }

    @Override
    public DirectEntitlementService get() {
        // Arguments are resolved in the constructor's parameter order.
        DirectEntitlementService result = new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
        return result;
    }

}
