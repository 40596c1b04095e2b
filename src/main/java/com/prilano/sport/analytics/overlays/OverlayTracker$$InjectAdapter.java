/*
 * Dagger binding that fills OverlayTracker's two injected fields. attach must run first to resolve
 * the FolioViewUtils and TrackerService bindings by their class-name keys. getDependencies reports
 * them as member-injection dependencies, and injectMembers copies their instances into a tracker.
 */
package com.prilano.sport.analytics.overlays;

import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // A null provide key and a false singleton flag: this binding only injects into an existing
    // tracker and never builds one.
    super(null, "members/com.prilano.sport.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @Override public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.prilano.sport.analytics.TrackerService", OverlayTracker.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override public void injectMembers(OverlayTracker object) {
    // Assigns the protected and package-private fields directly, which only works from the
    // tracker's own package.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
