package com.prilano.sport.content;

import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a MembersInjector for a MediaPlaybackManager.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager>
    implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    super("com.prilano.sport.content.MediaPlaybackManager", "members/com.prilano.sport.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Binding keys are the fully qualified type names; a renamed class must keep these strings in
    // step.
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.prilano.sport.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.prilano.sport.utils.MediaUtils", MediaPlaybackManager.class);
  }

  /**
   * Used internally to retrieve bindings/providers for this
   * binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	// Both dependencies are field injections, so they are listed as members bindings, with none
	// needed for construction.
	injectMembersBindings.add(_activityLifecycleService);
	injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public MediaPlaybackManager get() {
    // The constructor injects through the application graph itself, then these fields are set
    // again here.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code MediaPlaybackManager}.
   */
  @Override public void injectMembers(MediaPlaybackManager object) {
    // Overwrites whatever the constructor's self-injection assigned.
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
