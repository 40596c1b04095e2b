/*
 * Supplies the injected AnimatorSetFactory field of SlideshowAnimator. attach resolves that
 * binding through the linker, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its value into the animator, so attach must run before the other two.
 */
package com.prilano.sport.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link SlideshowAnimator}.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator>
        implements MembersInjector<SlideshowAnimator> {
    private Binding<AnimatorSetFactory> _animatorSetFactory;

    public SlideshowAnimator$$InjectAdapter() {
        // A null provide key and a false singleton flag make this binding inject members into an
        // existing instance; it never constructs one.
        super(
                null,
                "members/com.prilano.sport.content.overlays.SlideshowAnimator",
                false,
                SlideshowAnimator.class);
    }

    @Override
    public void attach(Linker linker) {
        _animatorSetFactory =
                (Binding<AnimatorSetFactory>) linker.requestBinding(
                        "com.prilano.sport.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_animatorSetFactory);
    }

    @Override
    public void injectMembers(SlideshowAnimator object) {
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
