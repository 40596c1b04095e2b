/*
 * Displays a video overlay from an article, either inline in a CustomVideoView with custom
 * controls or, when the model is not playInContext, by launching FullscreenVideoActivity. Play,
 * pause, reset and release requests go through an anonymous ContentPlayDelegate, which updates its
 * own state and then runs the matching private method of the view on the UI thread. An
 * OverlayLifecycleDelegate subscribes, tracks, autostarts and unloads as the overlay nears, enters
 * or leaves the viewport. The VideoOverlayViewModel carries play state and seek position, is
 * handed to the fullscreen player, and its signals are followed except when they come from this
 * view's own player.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.analytics.overlays.ITrackableOverlay;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.analytics.overlays.VideoOverlayTracker;
import com.prilano.sport.content.IPlayableContent;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.content.delegates.ContentPlayDelegate;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.delegates.IPlayable;
import com.prilano.sport.content.overlays.binding.IOverlayActionTarget;
import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.OverlayAction;
import com.prilano.sport.foliomodel.PauseOverlayAction;
import com.prilano.sport.foliomodel.StartOverlayAction;
import com.prilano.sport.foliomodel.StopOverlayAction;
import com.prilano.sport.foliomodel.VideoOverlay;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.folioview.gesture.FolioViewGestureDetector;
import com.prilano.sport.folioview.gesture.HasOnDoubleTapListener;
import com.prilano.sport.folioview.gesture.HasOnGestureListener;
import com.prilano.sport.folioview.gesture.OnGestureListener;
import com.prilano.sport.folioview.model.ContentViewModel;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.folioview.model.VideoOverlayViewModel;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * The view registers itself on its video view as the error, finished, play-state and ready
 * listener, and one gesture listener object serves both single-tap and double-tap detection.
 */
public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent, CustomVideoView.OnErrorListener,
                CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget,
                HasOnDoubleTapListener, HasOnGestureListener {

    private final VideoOverlayViewModel _videoViewModel;
    /**
     * Stays null unless initView found bounds for the current orientation and the model is
     * playInContext.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private final Orientation _orientation;
    private final ContentPlayDelegate _playDelegate;
    
    /**
     * These fields are filled by the inject call in the constructor, before the delegates are
     * built, because the lifecycle delegate receives _executor and the play delegate uses
     * _threadUtils.
     */
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewModel _folioViewModel;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ThreadUtils _threadUtils;
    
    private final VideoOverlayTracker _tracker;
    private View _videoContainer = null;
    /**
     * Keeps the seek and play handlers from being added twice, since prepare runs on both onNear
     * and onInView.
     */
    private boolean _listeningToViewModel = false;
    
    private final Article _article;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Delegate of the start action now in progress; it is canceled when a newer action, a later
     * manual play, an error or a reset supersedes it, and completed with done() when playback
     * finishes.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set together with the current delegate by a start action, so that the play() posted by that
     * action can recognise its own delegate and keep it instead of canceling it.
     */
    private IOverlayActionTarget.ExecutionDelegate _pendingStartDelegate = null;
    /**
     * True from play() until reset(). It decides whether onReady restores the model's seek time
     * and whether a tap toggles the video or just starts it.
     */
    private boolean _hasPlayedSinceLastReset = false;
    /**
     * Set only while the fullscreen hand-off runs, so release() skips its stop tracking during
     * that window.
     */
    private boolean _launchingFullScreen = false;
    
    public VideoOverlayView(
            Context context,
            Article article,
            VideoOverlayViewModel videoViewModel,
            Orientation orientation,
            OverlayBindingActionService actionBindingService,
            ActivityLifecycleService activityLifecycleService,
            SignalFactory signalFactory) {
        
        super(context);
        
        _article = article;
        _videoViewModel = videoViewModel;
        _orientation = orientation;
        
        // Injection must happen before _tracker is read and before either delegate is created,
        // since both delegates use injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(VideoOverlayView.this);
        _tracker = _videoViewModel.getTracker();

        initView();

        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }
        
        _playDelegate = new ContentPlayDelegate(this) {
            
            @Override
            public boolean play() {
                // An inline video plays only if the base delegate accepts; a non-inline video goes
                // on even when super.play() returns false, so every request reaches
                // launchFullScreenActivity via play().
                if (!super.play() && _videoViewModel.model.playInContext) {
                    return false;
                }
                
                // Whatever thread calls the delegate, the view's own play() runs on the UI thread,
                // where it touches the layout and video view.
                VideoOverlayView.this._threadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        VideoOverlayView.this.play();
                    }
                });
                
                return true;
            }
            
            @Override
            public boolean pause() {
                // The view's pause is posted only when the base delegate's pause returns true;
                // otherwise nothing is done and false is returned.
                if (super.pause()) {
                    VideoOverlayView.this._threadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                    
                    return true;
                }
                
                return false;
            }
            
            @Override
            public void release() {
                // Unlike play, pause and reset, release always posts the view's release, whatever
                // the base call did.
                super.release();
                
                VideoOverlayView.this._threadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }
            
            @Override
            public boolean reset() {
                if (super.reset()) {
                    VideoOverlayView.this._threadUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
                    
                    return true;
                }
                
                return false;
            }
            
            @Override
            public boolean changeVolume(float volume) {
                if (super.changeVolume(volume)) {
                    return true;
                }
                
                return false;
            }
        };
        
        // Built with the model's autoStart flag and delay and the injected executor; the overrides
        // below tie viewport events to subscribing, tracking and unloading.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, actionBindingService, videoViewModel.model.autoStart, videoViewModel.model.autoStartDelay, _executor, activityLifecycleService, signalFactory) {
            
            @Override
            public void onNear(int viewportScreenCount, WindowLocation windowLocation) {
                super.onNear(viewportScreenCount, windowLocation);
                // Subscribing when the overlay comes near means model changes are followed before
                // it is actually in view.
                prepare();
            }
            
            @Override
            public void onInView() {
                super.onInView();
                
                // A view is tracked on every entry into the viewport, and prepare is a no-op if
                // onNear already subscribed.
                _tracker.trackView();
                prepare();
            }
            
            @Override
            public void onAutoStart() {
                // The start is tracked as automatic, and playback goes through the play delegate
                // so it takes the same state update and UI-thread path as a manual start.
                _tracker.trackStart(true);
                getPlayDelegate().play();
            }
            
            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }
            
            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Leaving focus rewinds the video through the play delegate and then drops the
                // inline player and the model subscriptions.
                _playDelegate.reset();
                unload();
            }
            
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL in every state, whether or not the video has been prepared.
                return IContentLifecycle.ReadyState.FULL;
            }
            
            public boolean addVisibilityBlocker(Object blocker) {
                // While the play delegate is PLAYING, blockers are refused and false is returned;
                // in any other state the base delegate decides.
                return _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING
                        ? false : super.addVisibilityBlocker(blocker);
            }
        };
        
        // Picks up a playing state already stored in the shared model; the posted play() still
        // returns early unless the lifecycle state is IN_VIEW.
        if (_videoViewModel.isPlaying()) {
            _playDelegate.play();
        }
    }

    private void initView() {
        Rect size;
        
        // Every orientation other than PORTRAIT uses the landscape bounds.
        if (_orientation == Orientation.PORTRAIT) {
            size = _videoViewModel.model.portraitBounds;
        } else {
            size = _videoViewModel.model.landscapeBounds;
        }
        
        // Without bounds nothing is inflated, so _videoControls, _videoContainer and _videoView
        // stay null.
        if (size == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }
        
        // For example, bounds from 0,0 to 640,360 give layout params of 640 by 360, and the same
        // size is passed to the video view below.
        setLayoutParams(new LayoutParams(size.width(), size.height()));
        inflate(getContext(), R.layout.video_overlay, this);

        _videoControls = (CustomVideoControls) findViewById(R.id.video_controls);

        if (_videoViewModel.model.playInContext) {
            _videoView = (CustomVideoView) findViewById(R.id.inline_video_view);
            _videoView.setDataUri(_videoViewModel.model.uri);
            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);
            _videoView.setSize(new Dimension(size.width(), size.height()));
            
            _videoControls.setCustomVideoView(_videoView);
            // The handler fields declared further down are initialized before the constructor body
            // runs, so they are already non-null when added here.
            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }
        
        _videoContainer = findViewById(R.id.video_view_container);
        // Both start hidden: playVideo shows the container, and a tap can show the controls.
        _videoContainer.setVisibility(INVISIBLE);
        _videoControls.setVisibility(INVISIBLE);
    }
    
    private void prepare() {
        // Only inline video subscribes, and the flag stops repeated calls from adding each handler
        // a second time.
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }
    
    /**
     * Closes the inline player and removes the model subscriptions so that prepare can add them
     * again later; for non-inline video it does nothing.
     */
    public void unload() {
        if (_videoViewModel.model.playInContext) {
            _videoView.close();
            
            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    public View getView() {
        return this;
    }

    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Reports no memory cost in any lifecycle state.
     */
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }
    
    private void play() {
        // Runs on the UI thread through the play delegate, and is ignored unless the overlay is
        // IN_VIEW, so an autostart or a model signal for an offscreen overlay starts nothing.
        if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }
        
        _tracker.trackStart(false);
        
        // A start action posts play() with current and pending both set to its delegate D, so D is
        // kept here and pending is cleared. A later play(), such as one from a tap, then finds
        // pending null and cancels D.
        if (_currentExecutionDelegate != null && _currentExecutionDelegate != _pendingStartDelegate) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        _pendingStartDelegate = null;
        _hasPlayedSinceLastReset = true;
        _lifecycleDelegate.manuallyStart();
        
        if (_videoViewModel.model.playInContext) {
            playVideo();
        } else {
            launchFullScreenActivity();
        }
    }
    
    /**
     * Hands the shared model to FullscreenVideoActivity with the play state and seek position to
     * start from, then starts that activity.
     */
    private void launchFullScreenActivity() {
        boolean startPlaying = _videoViewModel.isPlaying();
        
        if (_videoViewModel.model.playInContext) {
            // For a prepared inline player the real PLAYING state wins over the model's flag. For
            // example, if the model says playing but the player is paused, fullscreen starts
            // paused.
            startPlaying = _videoView.isPrepared() ?
                    _videoView.getState() == CustomVideoView.State.PLAYING :
                    startPlaying;
            
            // We calculated what our startPlaying state should be above
            _videoView.pause();
        } else {
            // A non-inline video always starts playing in fullscreen.
            startPlaying = true;
        }
        
        _launchingFullScreen = true;
        
        // Gives up media focus; _creatingMediaPlayerHandler claims it again when the inline view
        // next creates a player.
        _mediaManager.setFocusContent(null);
        
        // Hand the play state and seek position to the fullscreen player through the model, without dispatching.
        _videoViewModel.setPlaying(startPlaying, _videoView, ContentViewModel.DispatchChange.NO);
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
        // The model is published to the folio view model before the activity is started.
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

        Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
        // This flag brings an existing FullscreenVideoActivity to the front instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        
        getContext().startActivity(intent);
        _launchingFullScreen = false;
    }
    
    private void playVideo() {
        // A prepared player gets its start tracked here with duration and progress; an unprepared
        // one is tracked later in onReady once it is playing.
        _videoContainer.setVisibility(VISIBLE);
        
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }
        
        _videoView.play();
    }
    
    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        
        // Dispatched, so other subscribers see the pause; this view's own _isPlayingChangedHandler
        // ignores it because the sender is _videoView.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }
    
    private void release() {
        if (_videoViewModel.model.playInContext) {
            // A stop is tracked only for a prepared player and never during a fullscreen hand-off,
            // then the inline player is unprepared.
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
            
            _videoView.unprepare();
        }
    }
    
    private void reset() {
        // Cancels a start action still in progress, so its delegate is never completed after a
        // reset.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        
        _hasPlayedSinceLastReset = false;
        
        if (_videoViewModel.model.playInContext) {
            // The inline player is rewound to 0 and hidden with its controls before the shared
            // model is reset.
            _tracker.trackVideoStop(_videoView.getProgress());
            
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(INVISIBLE);
            _videoContainer.setVisibility(INVISIBLE);
        }
        
        _videoViewModel.reset();
    }
    
    public void onFinishedPlaying() {
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
        
        // The end position becomes the finished seek time, which the toggle-play and seek handlers
        // compare with to recognise a finished video.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        
        // With hideWhenFinishedPlaying the overlay is reset and hidden; otherwise it stays paused
        // on its last frame.
        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }
        
        if (_currentExecutionDelegate != null) {
            // done() rather than cancel(), because the start action ran to its end.
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }
    
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    public Article getArticle() {
        return _article;
    }

    public void onReady() {
        // Tracks a start when the player became READY while already playing, the case playVideo
        // could not track.
        if (_videoViewModel.model.playInContext 
                && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }
        
        // Before any play since the last reset, the player is moved to the model's position. For
        // example, a model seek time of 12000 and progress 0 cause a seek to 12000.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }
    
    /**
     * Signal handlers for various events.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            // The controls dispatch the requested state, either PLAYING or PAUSED; any other value
            // throws.
            if (playState == IPlayable.PlayState.PLAYING) {
                // Pressing play after the video has finished restarts it from the beginning.
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
                    _videoView.seekTo(0, true);
                }
                
                _playDelegate.play();
            } else if (playState == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else {
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };
    
    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
    
        @Override
        public void onDispatch(Void unused) {
            launchFullScreenActivity();
        }
    };
    
    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        
        @Override
        public void onDispatch(CustomVideoView videoView) {
            // The view claims media focus whenever its video view is about to create a media
            // player.
            _mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };
    
    /**
     * Called when the seek time on the view model changes. Changes made by
     * this view's own video are ignored.
     */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
        
        @Override
        public void onDispatch(CustomVideoView videoView) {
            if (videoView != _videoView) {
                // If another sender moved to the finished position and the overlay hides when
                // finished, the overlay is reset instead; otherwise the seek is copied to both the
                // player and the seek bar.
                if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
                        && _videoViewModel.model.hideWhenFinishedPlaying) {
                    _playDelegate.reset();
                } else {
                    int seekTo = _videoViewModel.getSeekTime();
                    
                    _videoView.seekTo(seekTo, true);
                    _videoControls.setSeekBarProgress(seekTo);
                }
            }
        }
    };
    
    /**
     * Called when the isPlaying state on the view model changes. Changes made
     * by this view's own video are ignored.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        
        public void onDispatch(Object sender) {
            if (sender != _videoView) {
                // Only an inline video follows a remote play request; a non-inline video, or a
                // model that is not playing, leads to a pause.
                if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
                    _playDelegate.play();
                } else {
                    _playDelegate.pause();
                }
            }
        }
    };
    
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        
        @Override
        public boolean onDown(MotionEvent e) {
            // While a finger is down on visible controls, their auto-hide timer stops, and onUp
            // restarts it.
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }
            
            return true;
        }
        
        @Override
        public boolean onUp(MotionEvent e) {
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }
            
            return false;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // When pausing is not allowed, an inline autostart video ignores taps by returning
            // false; any other combination only logs a warning and goes on.
            if (!_videoViewModel.model.allowPause) {
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }
            
            // Once inline playback has begun, a tap either toggles the controls
            // (showControlsByDefault) or toggles play and pause; before that, or for non-inline
            // video, a tap plays.
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
                if (!_videoViewModel.model.allowPause) {
                    if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                        return false;
                    }
                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }
                
                if (_videoViewModel.model.showControlsByDefault) {
                    _tracker.trackStart(false);
                    
                    // For example, visible controls become INVISIBLE, while controls that become
                    // visible get their auto-hide timer enabled.
                    int newState = _videoControls.getVisibility() == View.VISIBLE ? 
                            INVISIBLE :
                            VISIBLE;
                    _videoControls.setVisibility(newState);
                    
                    if (_videoControls.getVisibility() == View.VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }
                } else {
                    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause();
                    } else {
                        _playDelegate.play();
                    }
                }
                
            } else {
                _playDelegate.play();
            }
            
            return true;
        }
    };
    
    /**
     * IOverlayActionTarget
     */
    public void executeAction(OverlayAction overlayAction, IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type overlayLifecycleType) {
        // A start is skipped while an inline video is already playing. Otherwise it cancels and
        // replaces an earlier start delegate and posts play, and its delegate is resolved later by
        // onFinishedPlaying, onError, reset or a later play().
        if (overlayAction instanceof StartOverlayAction) {
            if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
                if (_currentExecutionDelegate != null) {
                    _currentExecutionDelegate.cancel();
                }
                _currentExecutionDelegate = delegate;
                _pendingStartDelegate = delegate;
                // post queues the runnable for the view's UI thread, so playback begins after
                // executeAction has returned.
                post(new Runnable() {
                    public void run() {
                        _playDelegate.play();
                    }
                });
            }
        } else if (overlayAction instanceof PauseOverlayAction) {
            post(new Runnable() {
                public void run() {
                    _playDelegate.pause();
                }
            });
            
            // Pause and stop report done() at once, before the posted pause or reset has run.
            delegate.done();
        } else if (overlayAction instanceof StopOverlayAction) {
            post(new Runnable() {
                public void run() {
                    _playDelegate.reset();
                }
            });
            delegate.done();
        }
    }
    
    /**
     * HasOnGestureListener
     */
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
    
    /**
     * HasOnDoubleTapListener
     */
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        // The same listener object is returned for both gesture interfaces.
        return _gestureListener;
    }
    
    /**
     * ITrackableOverlay
     */
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * OnErrorListener
     */
    public void onError(MediaPlayer mp, int what, int extra) {
        // Logs the media player's what and extra codes with the overlay id, then cancels a start
        // action still in progress.
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)",
                what, extra, _videoViewModel.model.id);
        
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        
        // The player is unloaded and rewound only if the play delegate's pause returns true.
        if (_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {
        if (_videoViewModel.model.playInContext) {
            // Keeps the play delegate in step with changes reported by the video view itself, and
            // tracks pause or resume with the current progress.
            if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
                _playDelegate.pause();
                _tracker.trackVideoPause(_videoView.getProgress());
            } else {
                _playDelegate.play();
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }
    
    /**
     * Called on every system UI visibility change. On API 16, when the UI goes
     * into fullscreen mode while the video is playing, the video view is
     * invalidated shortly afterwards so that it does not stay frozen.
     */
    @Override
    public void onWindowSystemUiVisibilityChanged(int uiVisibility) {
        // SYSTEM_UI_FLAG_FULLSCREEN is one bit in the visibility mask, so it is tested with a
        // bitwise AND and other bits may be set too.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                && _videoView != null
                && _videoView.isPlaying()
                && (uiVisibility & SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            
            // The 400 is the postDelayed delay in milliseconds, and the invalidate then runs on
            // the UI thread.
            postDelayed(new Runnable() {
                
                public void run() {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
                    _videoView.invalidate();
                }
            }, 400);
        }
    }
}
