/*
 * Tells Dagger how to build the StorageUtils singleton and inject its fields. attach must run
 * first: it looks up seven dependency bindings by fully qualified class name through the Linker.
 * getDependencies reports those bindings in two groups, four constructor arguments and three
 * injected fields. get builds the object from the four constructor bindings and then calls
 * injectMembers to set the three fields, so every field is set before the object is returned.
 */
package com.prilano.sport.utils;

import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils>
        implements
            MembersInjector<StorageUtils>,
            Provider<StorageUtils> {
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<FileUtils> fileUtilsBinding;
    private Binding<StorageLocationFactory> storageLocationFactoryBinding;
    private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;
    private Binding<BackgroundExecutor> backgroundExecutorBinding;
    private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
    private Binding<SignalFactory> signalFactoryBinding;

    public StorageUtils$$InjectAdapter() {
        // The first key is used when a StorageUtils is requested, and the second when only its
        // fields are injected; true marks the binding as a singleton, matching the class's
        // @Singleton annotation.
        super("com.prilano.sport.utils.StorageUtils",
                "members/com.prilano.sport.utils.StorageUtils", true,
                StorageUtils.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key must be the exact fully qualified class name under which the dependency is
        // bound, and StorageUtils.class is passed as the class that requests it; a mistyped key
        // fails during linking.
        sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker
                .requestBinding(
                        "com.prilano.sport.utils.SharedPreferencesFactory",
                        StorageUtils.class);
        backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker
                .requestBinding(
                        "com.prilano.sport.utils.concurrent.BackgroundExecutor",
                        StorageUtils.class);
        signalFactoryBinding = (Binding<SignalFactory>) linker
                .requestBinding("com.prilano.sport.signal.SignalFactory",
                        StorageUtils.class);
        activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker
                .requestBinding(
                        "com.prilano.sport.utils.ActivityLifecycleService",
                        StorageUtils.class);
        deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding(
                "com.prilano.sport.utils.DeviceUtils", StorageUtils.class);
        fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding(
                "com.prilano.sport.utils.FileUtils", StorageUtils.class);
        storageLocationFactoryBinding = (Binding<StorageLocationFactory>) linker
                .requestBinding(
                        "com.prilano.sport.utils.StorageLocationFactory",
                        StorageUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // These four feed the constructor in get, so they must be ready before an instance can
        // exist.
        getBindings.add(sharedPreferencesFactoryBinding);
        getBindings.add(backgroundExecutorBinding);
        getBindings.add(signalFactoryBinding);
        getBindings.add(activityLifecycleServiceBinding);
        // These three are only read in injectMembers, after construction.
        injectMembersBindings.add(deviceUtilsBinding);
        injectMembersBindings.add(fileUtilsBinding);
        injectMembersBindings.add(storageLocationFactoryBinding);
    }

    @Override
    public StorageUtils get() {
        // The argument order must match the constructor signature: preferences factory, executor,
        // signal factory, lifecycle service.
        StorageUtils result = new StorageUtils(
                sharedPreferencesFactoryBinding.get(),
                backgroundExecutorBinding.get(), signalFactoryBinding.get(),
                activityLifecycleServiceBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(StorageUtils object) {
        // Direct assignment works only because these fields are package-private in StorageUtils;
        // making them private would break this adapter.
        object._deviceUtils = deviceUtilsBinding.get();
        object._fileUtils = fileUtilsBinding.get();
        object._storageLocationFactory = storageLocationFactoryBinding.get();
    }
}
