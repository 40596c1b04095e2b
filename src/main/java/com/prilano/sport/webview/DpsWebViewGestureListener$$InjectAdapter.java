/*
 * Dagger binding that fills the injected fields of DpsWebViewGestureListener. Its null provide key
 * means it can only inject members, not build instances. attach resolves the TrackerService
 * binding and a binding for the superclass's members. injectMembers sets the tracker field, then
 * lets the superclass binding inject the parent class's fields. Both bindings must be attached
 * before injectMembers runs.
 */
package com.prilano.sport.webview;

import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects {@link DpsWebViewGestureListener}.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener>
    implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    super(null, "members/com.prilano.sport.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.prilano.sport.analytics.TrackerService", DpsWebViewGestureListener.class);
    // The superclass is requested by its members key, so its own injected fields are filled on the
    // same object.
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/com.prilano.sport.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    supertype.injectMembers(object);
  }

}
