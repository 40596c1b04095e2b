/*
 * Plays the fullscreen video overlay held by FolioViewModel in a CustomVideoView with overlaid
 * controls, keeping position and play state in the shared VideoOverlayViewModel. onResume prepares
 * the view and onReady seeks to the saved time and may auto-play. onPause saves progress silently
 * and unprepares, and onDestroy dispatches the saved state when finishing. Signal handlers connect
 * the control buttons and outside play-state changes to the activity, and VideoOverlayTracker
 * records each start, pause, resume and stop.
 */
package com.prilano.sport.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.analytics.overlays.VideoOverlayTracker;
import com.prilano.sport.content.delegates.IPlayable;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.VideoOverlay;
import com.prilano.sport.folioview.model.ContentViewModel;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.folioview.model.VideoOverlayViewModel;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Displays a video in fullscreen.
 */
public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener,
	CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {
	
	
	@Inject
	FolioViewModel _folioViewModel;
	
	@Inject
	DeviceUtils _deviceUtils;

	private VideoOverlayViewModel _videoViewModel;
	
	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;
	
	private boolean _isFirstTimeBeingReady = true;
	private boolean _needsAnalyticsStartEvent = false;
	
	private VideoOverlayTracker _tracker; 
	private final boolean _immersiveModeEnabled;
		
	public FullscreenVideoActivity() {
		// Injection runs in the constructor, before onCreate, because the immersive flag read just
		// after it needs _deviceUtils; that flag then stays fixed for this instance.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
		// Launching without a fullscreen overlay set on the FolioViewModel fails here at creation.
		if (_videoViewModel == null) {
			throw new IllegalStateException("View model did not contain the video overlay");
		}
		_tracker  = _videoViewModel.getTracker(); 

		// Removed again in onDestroy; the handler closes this activity when another dispatcher
		// stops playback.
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
		
		VideoOverlay videoOverlay = _videoViewModel.model;
		setContentView(R.layout.video_fullscreen);
		
		// Setup the video view
		_videoView = (CustomVideoView)findViewById(R.id.video_fullscreen_video);
		_videoView.setDataUri(videoOverlay.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When pausing is not allowed, taps do nothing, so the controls stay hidden as set
				// in onCreate.
				if (_videoViewModel.model.allowPause) {
					toggleControlVisibility();
				}
			}
		});

		// Setup the video controls
		_videoControls = (FullscreenCustomVideoControls)findViewById(R.id.video_fullscreen_controls);
		_videoControls.setCustomVideoView(_videoView);
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);

		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);
		
		// If fullscreen playback finished earlier, reset the view model
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
			_videoViewModel.reset();
		}
	}

	@Override
	public void onReady() {
		adjustVideoControlsPositionInImmersiveMode();
		
		int seekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);
		
		// Auto-plays if the model says playing, or on the first ready of a video that does not
		// play in context. Clearing _needsAnalyticsStartEvent stops the play-button handler from
		// sending a second start event.
		if (_videoViewModel.isPlaying()
				|| (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
			_needsAnalyticsStartEvent = false;
			if (_videoViewModel.model.playInContext) {
				_tracker.trackVideoResume(_videoView.getProgress());
			} else {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
			
			_videoView.play();
		}
		// Later ready callbacks, after each resume, auto-play only when the model says playing.
		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
		adjustVideoControlsPositionInImmersiveMode();
	}
	
	@Override
	public void onFinishedPlaying() {
		_tracker.trackVideoStop(_videoView.getProgress());
		// Stored before reset so the next onCreate can recognise a finished session.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (_videoView.isPrepared()) {
			// Save the state of playback in the view model
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
			
			// On rotation or finish the real play state is kept so playback can continue
			// afterwards; plain backgrounding saves it as paused. Nothing is dispatched here;
			// onDestroy dispatches when finishing.
			if(isChangingConfigurations() || isFinishing()) {
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, 
						ContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}
		
		if (_videoView.getState() == CustomVideoView.State.PLAYING) {
			_tracker.trackVideoPause(_videoView.getProgress());
			 _videoView.pause();
		} 
			
		// onResume calls prepare again.
		_videoView.unprepare();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume so the first play-button press tracks a start, unless onReady's
		// auto-play already did.
		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);

		if (isFinishing()) {
			// Re-sets the values saved silently in onPause, now with DispatchChange.YES, so
			// observers learn the final state.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
			
			if(!_videoViewModel.model.playInContext) {
				// onStop skips tracking when finishing, so this is the only stop event on that
				// path.
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}
		
		_videoView.close();
	}
	
	@Override
	public void finish() {
		// We disable animations for this activity
		super.finish();
		// Zero animation resources disable the exit transition.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Recreates the activity when a new Intent is received. 
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// The rebuilt activity reads whatever fullscreen overlay FolioViewModel holds at that
		// time.
		recreate();
	}
	
	@Override
	public void onError(MediaPlayer mp, int what, int extra) {
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", 
				what, extra);
		// An error ends playback as if finished: stop is tracked, progress is saved as the
		// finished time and the activity closes.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		
		// If the controls are currently visible, handle touch events specially. We want the 
		// controls to remain visible while the user is touching the screen.
		if (_videoControls.getVisibility() == View.VISIBLE) {
			// DOWN pauses the auto-hide timer and UP restarts it; other actions leave it
			// unchanged.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) _videoControls.setHideTimerEnabled(false);
			else if (ev.getAction() == MotionEvent.ACTION_UP) _videoControls.setHideTimerEnabled(true);
		}

		return handled;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (!isChangingConfigurations() && !isFinishing()) {
			// Only a plain move to the background tracks a stop here; finishing is handled in
			// onDestroy, and a rotation is not a stop.
			_tracker.trackVideoStop(_videoView.getProgress());
		}
	}
	
	private void toggleControlVisibility() {
		_tracker.trackStart(false);
		if (_videoControls.getVisibility() == View.VISIBLE) {
			// Disabling the timer before hiding keeps a pending timer from acting on hidden
			// controls; on show, the timer starts after the controls become visible.
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		} else {
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode() {
		if (_immersiveModeEnabled) {
			// Make sure the video controls do not overlap the system navigation 
			// bar which is drawn on top of this activity in immersive mode.
			Point p = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(p);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					_videoControls.getHeight());
			// With a real display height of 1920, controls of 100 and a navigation bar of 144, the
			// top margin is 1676, putting the controls' bottom at the bar's top edge. It is
			// recomputed on each ready and configuration change.
			lp.topMargin = p.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
			_videoControls.setLayoutParams(lp);
		}
	}
	
	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void nothing) {
			finish();
		}
	};
	
	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(Object dispatcher) {
			// When something other than this activity's video stops playback in the model, the
			// fullscreen view closes.
			if (dispatcher != _videoView && !_videoViewModel.isPlaying()) {
				_videoView.close();
				finish();
			}
		}			
	};
	
	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState state) {
			if (state == IPlayable.PlayState.PLAYING) {
				// Start is tracked only on the first play after a resume that onReady did not
				// auto-play.
				if (_needsAnalyticsStartEvent) {
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}
				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			} else if (state == IPlayable.PlayState.PAUSED){
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			} else {
				// Only PLAYING and PAUSED are accepted.
				throw new IllegalArgumentException("Unexpected play state: " + state);
			}
		}
	};
}
