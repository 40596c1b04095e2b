/*
 * Dagger binding for DeviceUtils that uses field injection. attach() resolves bindings for
 * SharedPreferencesFactory and Resources through the linker, and getDependencies() reports them as
 * member dependencies. get() builds a DeviceUtils and fills its two fields through injectMembers.
 * attach() must run before get() or injectMembers(), since both read the binding fields that
 * attach() sets.
 */
package com.prilano.sport.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Implements Dagger's Binding interface.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils>
        implements
                Provider<DeviceUtils>,
                MembersInjector<DeviceUtils> {

    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<Resources> _resources;

    public DeviceUtils$$InjectAdapter() {
        super("com.prilano.sport.utils.DeviceUtils",
                "members/com.prilano.sport.utils.DeviceUtils",
                true,
                com.prilano.sport.utils.DeviceUtils.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
                "com.prilano.sport.utils.SharedPreferencesFactory", com.prilano.sport.utils.DeviceUtils.class);
        _resources = (Binding<Resources>) linker.requestBinding(
                "android.content.res.Resources",
                com.prilano.sport.utils.DeviceUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectableBindings,
                                Set<Binding<?>> injectedMembersBindings) {
        // Only the members set is filled, because DeviceUtils has a no-argument constructor and
        // takes both values as fields.
        injectedMembersBindings.add(_sharedPreferencesFactory);
        injectedMembersBindings.add(_resources);
    }

    @Override
    public com.prilano.sport.utils.DeviceUtils get() {
        com.prilano.sport.utils.DeviceUtils result = 
        		new com.prilano.sport.utils.DeviceUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.prilano.sport.utils.DeviceUtils object) {
        // This writes straight to the package-private @Inject fields, which is why the adapter
        // sits in the same package as DeviceUtils.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._resources = _resources.get();
    }
}
