/*
 * Members-injection adapter that lets Dagger fill the five injected fields of VideoOverlayView.
 * attach looks up a binding for each dependency type through the Linker. getDependencies reports
 * those bindings for graph checks. injectMembers copies each binding's value into the matching
 * field of the view. attach must run first, because the other two methods read the fields it sets.
 */
package com.prilano.sport.content.overlays;

import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.folioview.gesture.FolioViewGestureDetector;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;

  public VideoOverlayView$$InjectAdapter() {
    // The null provide key means this adapter only injects an existing view and never constructs
    // one, and false marks it as not a singleton.
    super(null, "members/com.prilano.sport.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each dependency is requested by its fully qualified class name, with VideoOverlayView given
    // as the class that requires it.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.prilano.sport.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.prilano.sport.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.prilano.sport.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", VideoOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members-injection set and none into the get set, because this
    // adapter never provides a VideoOverlayView itself.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(VideoOverlayView object) {
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
