/*
 * Lets the object graph create and fill BackgroundAudioService. attach resolves the
 * MediaPlaybackManager and OverlayFactory bindings by their keys, getDependencies reports both as
 * member-injection dependencies, and injectMembers copies their values into the service's
 * package-visible fields. attach must run before get or injectMembers, because both binding fields
 * are null until then.
 */
package com.prilano.sport.content.overlays;

import com.prilano.sport.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService>
    implements Provider<BackgroundAudioService>, MembersInjector<BackgroundAudioService> {

  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    super("com.prilano.sport.content.overlays.BackgroundAudioService", "members/com.prilano.sport.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.prilano.sport.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.prilano.sport.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    // Builds the service through its no-argument constructor and then fills the same fields that
    // injectMembers sets; the service itself takes the member path through inject(this) in
    // onCreate.
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
