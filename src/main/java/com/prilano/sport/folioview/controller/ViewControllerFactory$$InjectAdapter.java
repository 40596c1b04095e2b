/*
 * Dagger binding that builds ViewControllerFactory and fills its three package-private injected
 * fields. The linker first calls attach to resolve each dependency by its fully qualified key.
 * getDependencies then reports those bindings, and get constructs the factory with its no-argument
 * constructor before injectMembers copies each dependency's provided value into the matching
 * field. get and injectMembers rely on attach having run, since until then the binding fields are
 * null.
 */
package com.prilano.sport.folioview.controller;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ViewControllerFactory}.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<SettingsService> _settingsService;

    public ViewControllerFactory$$InjectAdapter() {
        // The first key is the provide key and the second the members key; the true flag matches
        // the @Singleton annotation on ViewControllerFactory.
        super(
                "com.prilano.sport.folioview.controller.ViewControllerFactory",
                "members/com.prilano.sport.folioview.controller.ViewControllerFactory",
                true,
                ViewControllerFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // The second argument records ViewControllerFactory as the requester of each key.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.prilano.sport.signal.SignalFactory", ViewControllerFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
                "com.prilano.sport.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.prilano.sport.configuration.SettingsService", ViewControllerFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are listed as members-injection dependencies and none as get dependencies,
        // because the constructor takes no arguments and every dependency arrives through a field.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public ViewControllerFactory get() {
        ViewControllerFactory result = new ViewControllerFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ViewControllerFactory object) {
        // Each field receives whatever instance its resolved binding provides at this moment.
        object._signalFactory = _signalFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._settingsService = _settingsService.get();
    }

}
