/*
 * Dagger binding that fills the three @Inject fields of ScrollableFrameOverlayView, which are
 * package-private so this same-package adapter can assign them. attach looks up one binding per
 * field by its type key, getDependencies reports them to the graph, and injectMembers copies an
 * instance from each into the view. attach must run first, since the binding fields stay null
 * until it does.
 */
package com.prilano.sport.content.overlays;

import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Factory which implements/instantiates the MembersInjector of
 * ScrollableFrameOverlayView.java
 */
public final class ScrollableFrameOverlayView$$InjectAdapter
        extends Binding<ScrollableFrameOverlayView>
        implements MembersInjector<ScrollableFrameOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<FolioViewUtils> _folioViewUtils;

    public ScrollableFrameOverlayView$$InjectAdapter() {
        // The null provide key means the graph never constructs this view; it only injects members
        // into an instance that already exists, as the view's constructor does with inject(this).
        // False marks the binding as not a singleton.
        super(null, "members/com.prilano.sport.content.overlays.ScrollableFrameOverlayView", false,
                ScrollableFrameOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        // ViewFactory is used to create the view for the
        // ScrollableFrameOverlay's ScrollView
        _viewFactory = (Binding<ViewFactory>) linker
                .requestBinding(
                        "com.prilano.sport.utils.factories.ViewFactory",
                        ScrollableFrameOverlayView.class);

        // OverlayFactory is required in order to create the overlay views in
        // the ScrollView
        _overlayFactory = (Binding<OverlayFactory>) linker
                .requestBinding(
                        "com.prilano.sport.content.overlays.OverlayFactory",
                        ScrollableFrameOverlayView.class);

        // FolioViewUtils is used to obtain the bounds of objects in the
        // ScrollableFrameOverlay
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
                "com.prilano.sport.folioview.controller.FolioViewUtils",
                ScrollableFrameOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // All three are reported as members-injection dependencies, not get dependencies, because
        // they feed fields rather than a constructor.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_overlayFactory);
        injectMembersBindings.add(_folioViewUtils);
    }

    @Override
    public void injectMembers(ScrollableFrameOverlayView scrollableFrameOverlayView) {
        scrollableFrameOverlayView._viewFactory = _viewFactory.get();
        scrollableFrameOverlayView._overlayFactory = _overlayFactory.get();
        scrollableFrameOverlayView._folioViewUtils = _folioViewUtils.get();
    }
}
