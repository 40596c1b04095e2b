/*
 * Dagger binding that injects the SignalFactory into a ContentViewModel by field assignment. The
 * linker first calls attach to resolve the dependency, and only after that can injectMembers read
 * it through get.
 */
package com.prilano.sport.folioview.model;

import com.prilano.sport.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding} implementation which uses direct
 * field injection to inject dependencies.
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel>
        implements MembersInjector<ContentViewModel> {
    private Binding<SignalFactory> _signalFactory;

    public ContentViewModel$$InjectAdapter() {
        // No provide key and not a singleton: this binding only fills the members of an existing
        // instance and never constructs one.
        super(null, "members/com.prilano.sport.folioview.model.ContentViewModel", false, ContentViewModel.class);
    }

    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory",
                ContentViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Listed as a members dependency rather than a get dependency because it is assigned to a
        // field, not passed to a constructor.
        injectMembersBindings.add(_signalFactory);
    }

    @Override
    public void injectMembers(ContentViewModel object) {
        object._signalFactory = _signalFactory.get();
    }
}
