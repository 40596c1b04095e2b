/*
 * Dagger members-only binding for JavascriptEventToViewerGesture: it cannot construct instances
 * and only sets the _centralGestureDetector field on objects that already exist, which is what the
 * class's constructor asks the graph to do. attach must resolve the detector binding before
 * injectMembers reads it.
 */
package com.prilano.sport.webview;

import com.prilano.sport.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
    private Binding<FolioViewGestureDetector> _centralGestureDetector;

    public JavascriptEventToViewerGesture$$InjectAdapter() {
        // A null provide key means the graph cannot supply this type by itself; the false flag
        // marks it as not a singleton.
        super(null, "members/com.prilano.sport.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
    }

    @Override public void attach(Linker linker) {
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.prilano.sport.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
    }

    @Override public void injectMembers(JavascriptEventToViewerGesture object) {
        object._centralGestureDetector = _centralGestureDetector.get();
    }

    /**
     * The detector is the single dependency and is needed only for members injection.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_centralGestureDetector);
    }
}
