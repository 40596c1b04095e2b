/*
 * Supplies a CrossfadeView with its ThreadUtils. attach asks the linker for the ThreadUtils
 * binding, keyed by its class name, and getDependencies reports that binding so it gets resolved.
 * injectMembers then copies the bound instance into the view's _threadUtils field, so attach must
 * run before injectMembers.
 */
package com.prilano.sport.content;

import com.prilano.sport.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
    private Binding<ThreadUtils> _threadUtils;

    public CrossfadeView$$InjectAdapter() {
        super(null, "members/com.prilano.sport.content.CrossfadeView", false, CrossfadeView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils",
                CrossfadeView.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> injectBindings, final Set<Binding<?>> dependencyBindings) {
        dependencyBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(final CrossfadeView object) {
        object._threadUtils = _threadUtils.get();
    }

}
