/*
 * Dagger binding that builds the singleton FolioViewModel through its constructor. attach resolves
 * both dependencies by key, getDependencies reports them, and get passes their current values to
 * the constructor.
 */
package com.prilano.sport.folioview.model;

import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation which uses constructor injection to inject
 * dependencies.
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel>
        implements Provider<FolioViewModel> {
    private Binding<OverlayBindingActionService> bindingService;
    private Binding<SignalFactory> signalFactory;

    public FolioViewModel$$InjectAdapter() {
        // Having both a provide key and true for singleton lets the graph hand out one shared
        // instance.
        super("com.prilano.sport.folioview.model.FolioViewModel",
                "members/com.prilano.sport.folioview.model.FolioViewModel",
                true,
                FolioViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.prilano.sport.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", FolioViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into getBindings because they are constructor arguments; nothing is
        // field-injected.
        getBindings.add(bindingService);
        getBindings.add(signalFactory);
    }

    @Override
    public FolioViewModel get() {
        // Argument order must match the constructor: binding service first, then signal factory.
        return new FolioViewModel(bindingService.get(), signalFactory.get());
    }
}
