/*
 * Overlay of play/pause, fullscreen and seek bar controls for a CustomVideoView. After
 * setCustomVideoView, the view's ready, progress and play-state callbacks keep the seek bar and
 * the play icon in step with playback. Button clicks are only published as signals for other code
 * to act on, while seek bar drags pause the video, seek it and resume it directly. Each
 * interaction restarts a 4-second timer that hides the controls. The constructor has to inject
 * dependencies before it creates the signals.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.content.delegates.IPlayable.PlayState;
import com.prilano.sport.content.overlays.CustomVideoView.OnPlayStateChangeListener;
import com.prilano.sport.content.overlays.CustomVideoView.OnPlayStateChangeListener.Playing;
import com.prilano.sport.content.overlays.CustomVideoView.OnProgressListener;
import com.prilano.sport.content.overlays.CustomVideoView.OnReadyListener;
import com.prilano.sport.content.overlays.CustomVideoView.State;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.signal.SignalFactory.SignalImpl;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements OnSeekBarChangeListener, OnPlayStateChangeListener, OnProgressListener, OnReadyListener {
	public enum FullscreenState {
		YES, NO;
	}
	
	@Inject
	SignalFactory _signalFactory;
	
	/**
	 * Set when a drag starts while the video is PLAYING, so the end of the drag knows whether to
	 * resume; cleared when the drag ends.
	 */
	private boolean _wasPlaying;
	
	private final ImageButton _togglePlayButton;
	private final ImageButton _fullscreenButton;
	private final SeekBar _seekBar;
	
	private final SignalImpl<PlayState> _togglePlayClickedSignal;
	private final SignalImpl<Void> _fullscreenClickedSignal;
	
	/**
	 * Null until setCustomVideoView is called, which is why every handler checks it first.
	 */
	protected CustomVideoView _videoView;
	
	// Set the seek position used by the seekbar when the video view is ready again.
	private int _seekToWhenReady = 0;
	
	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		
		// _signalFactory is only filled by the injection call above, so the signals cannot be
		// created before it.
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();
		
		// The layout is inflated into this view, and the findViewById lookups below depend on it.
		inflate(getContext(), R.layout.content_custom_video_view_controls, this);
		
		_togglePlayButton = (ImageButton) findViewById(R.id.btnPlayPause);
		_togglePlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no video view attached, a click does nothing, not even resetting the hide
				// timer.
				if (_videoView != null) {
					if (_videoView.isPlaying()) {
						// The requested state is the opposite of the current one; the icon changes
						// later through onPlayStateChange, not here.
						_togglePlayClickedSignal.dispatch(PlayState.PAUSED);
					} else {
						_togglePlayClickedSignal.dispatch(PlayState.PLAYING);
					}
					setHideTimerEnabled(true);
				}
			};
		});
		
		_fullscreenButton = (ImageButton) findViewById(R.id.btnFullscreen);
		_fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});
		
		_seekBar = (SeekBar) findViewById(R.id.seekbar);
		_seekBar.setOnSeekBarChangeListener(this);
	}
	
	/**
	 * Listeners are removed from the previous view so it stops driving these controls. The
	 * argument must be non-null, since listeners are added to it without a check.
	 */
	public void setCustomVideoView(CustomVideoView customVideoView) {
		if (_videoView != null) {
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		
		_videoView = customVideoView;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}
	
	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}
	
	public void setSeekBarProgress(int value) {
		// SeekBar clamps progress to its current max, so the value is also kept for onReady to
		// apply again once the max equals the duration. For example, 30000 set before ready is
		// clamped to the default max, and it is restored after onReady sets the max to 60000.
		_seekToWhenReady = value;
		_seekBar.setProgress(value);
	}
	
	/**
	 * The call does nothing while the controls are not VISIBLE, including cancelling. Removing
	 * first keeps one pending hide and restarts the full 4000 ms.
	 */
	public void setHideTimerEnabled(boolean value) {
		int visibility = getVisibility();
		if (visibility == View.VISIBLE) {
			if (value) {
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000);
			} else {
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}
	
	private Runnable _hideControlsRunnable = new Runnable() {
		public void run() {
			setVisibility(View.INVISIBLE);
		}
	};
	
	@SuppressWarnings("deprecation")
	void setFullscreenState(FullscreenState fullscreen) {
		// A null state is rejected instead of falling through to the "off" icon.
		if (fullscreen == null) {
			throw new IllegalArgumentException("State must be non-null!");
		}
		
		Drawable background;
		if (fullscreen == FullscreenState.YES) {
			background = getResources().getDrawable(R.drawable.btn_fullscreen_on);
		} else {
			background = getResources().getDrawable(R.drawable.btn_fullscreen_off);
		}
		_fullscreenButton.setImageDrawable(background);
	}
	
	/**
	 * Dispatched with the requested play state when the user clicks the play/pause button.
	 */
	Signal<PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}
	
	/**
	 * Called when the user has clicked the fullscreen button.
	 */
	Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}
	
	// CustomVideoView listeners
	// -----------------------------------------------------------------------------------
	@Override
	public void onReady() {
		if (_videoView != null) {
			// Seek bar units are milliseconds: the max is the duration and onProgress supplies
			// positions in ms.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}
	
	@Override
	public void onProgress(int progressInMs) {
		_seekBar.setProgress(progressInMs);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onPlayStateChange(Playing playing) {
		Resources resources = getResources();
		Drawable background;
		// Any value other than YES shows the play icon.
		if (playing == Playing.YES) {
			background = resources.getDrawable(R.drawable.btn_pause);
		} else {
			background = resources.getDrawable(R.drawable.btn_play);
		}
		_togglePlayButton.setImageDrawable(background);
	}
	
	// SeekBar listeners
	// -----------------------------------------------------------------------------------
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made by code, from onProgress, onReady or setSeekBarProgress, report fromUser
		// false and are skipped, so playback updates do not trigger seeks back into the video.
		if ((_videoView != null) && (fromUser)) {
			_videoView.seekTo(_seekBar.getProgress(), true);
			
			// Reset the timer.
			setHideTimerEnabled(true);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			if (_videoView.getState() == State.PLAYING) {
				_wasPlaying = true;
			}
			// The video is paused for every drag, whatever its state, so it does not play on while
			// the user scrubs.
			_videoView.pause();
		}
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			// The video resumes only if it was playing when the drag began; the flag is reset so
			// the next drag starts fresh.
			if (_wasPlaying) {
				_videoView.play();
			}
			_wasPlaying = false;
		}
	}
}
