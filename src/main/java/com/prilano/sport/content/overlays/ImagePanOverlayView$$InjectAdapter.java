/*
 * Dagger binding that fills the three injected fields of ImagePanOverlayView on an instance that
 * already exists. The linker calls attach to look up a binding for each dependency by its type
 * key, getDependencies reports those bindings as needed, and injectMembers copies each resolved
 * value into the object. attach must run before injectMembers, or the binding fields are still
 * null.
 */
package com.prilano.sport.content.overlays;

import com.prilano.sport.content.RendererFactory;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code com.prilano.sport.content.overlays.ImagePanOverlayView}
 */

public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
    implements MembersInjector<ImagePanOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<RendererFactory> _rendererFactory;

    public ImagePanOverlayView$$InjectAdapter() {
        // There is no provide key, so this binding only injects members of an instance made
        // elsewhere, and it is not a singleton.
        super(null, "members/com.prilano.sport.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is a fully qualified type name, and ImagePanOverlayView is passed as the class
        // requesting the binding.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.prilano.sport.utils.factories.ViewFactory", ImagePanOverlayView.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.prilano.sport.content.RendererFactory", ImagePanOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> linked, Set<Binding<?>> needed) {
        // Each binding goes into needed, so the linker must resolve all three before injection.
        needed.add(_viewFactory);
        needed.add(_folioViewUtils);
        needed.add(_rendererFactory);
    }

    @Override
    public void injectMembers(ImagePanOverlayView object) {
        // get() is called on every injection, so whether instances are shared depends on how those
        // bindings are scoped.
        object._viewFactory = _viewFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._rendererFactory = _rendererFactory.get();
    }
}
