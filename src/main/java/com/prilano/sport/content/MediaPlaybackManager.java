/*
 * Keeps track of two kinds of playable content: one foreground playable that has focus, and one
 * background audio playable held in a static field shared by every instance. Giving a new playable
 * to either role pauses and releases what it replaces and can also stop the other role. For
 * background audio, the class registers a remote control client that carries the title, subtext,
 * duration and play state. Media button and audio-becoming-noisy broadcasts reach onReceive and
 * become background service commands or pauses. An activity-paused signal pauses the foreground
 * playable, and archiving a folio or cancelling its download stops background audio that belongs
 * to it.
 */
package com.prilano.sport.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.prilano.sport.MainApplication;
import com.prilano.sport.content.delegates.IPlayable;
import com.prilano.sport.content.overlays.AudioPlayable;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.AudioOverlay;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.model.Folio;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

	@Inject
	MediaUtils _mediaUtils;

	private static AudioPlayable _backgroundAudioPlayable = null;
	private IPlayableContent _foregroundPlayable = null;
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;

	@Inject
	ActivityLifecycleService _activityLifecycleService;

	/**
	 * Instance field initializers run before this body, so _activityPausedHandler already exists
	 * when it is added. Injection happens only when an application object exists, and without it
	 * _activityLifecycleService stays null and the paused handler is never registered.
	 */
	@Inject
	public MediaPlaybackManager() {
		if (MainApplication.getApplication() != null) {
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}

		if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
	}

	/**
	 * A non-null playable stops both roles before taking focus. Null clears focus but leaves
	 * background audio playing; for example, setFocusContent(null) calls stopPlayables(false,
	 * true).
	 */
	public void setFocusContent(final IPlayableContent playable) {
		if (_foregroundPlayable != playable) {
			final boolean stopBackgroundPlayables = playable != null;
			stopPlayables(stopBackgroundPlayables, true);
			_foregroundPlayable = playable;
		}
	}

	/**
	 * The old background playable is always stopped. The foreground is stopped only when the new
	 * value is non-null. The new playable gets the state listener, which is called at once so the
	 * notification matches its current state.
	 */
	public void setBackgroundAudioPlayable(final AudioPlayable playable) {
		if (_backgroundAudioPlayable != playable) {
			final boolean stopForegroundPlayables = playable != null;
			stopPlayables(true, stopForegroundPlayables);

			if (_backgroundAudioPlayable != null) {
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			}

			_backgroundAudioPlayable = playable;

			if (_backgroundAudioPlayable != null) {
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		} else if (playable != null) {
			// The same background playable starting again stops the foreground one too.
			stopPlayables(false, true);
		}

		// This block also runs when the same playable is passed again, so the client is registered
		// again and its metadata rewritten with the state set to playing. A null background
		// unregisters any client and drops it.
		if (_backgroundAudioPlayable != null) {
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
			final String backgroundAudioSubtext = _backgroundAudioPlayable.getDisplaySubtext();
			_backgroundAudioRemoteControlClient.editMetadata(true) //
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle()) //
					.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, backgroundAudioSubtext) //
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, backgroundAudioSubtext) //
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, backgroundAudioSubtext) //
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration()) //
					.apply();
			_backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		} else if (_backgroundAudioRemoteControlClient != null) {
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			_backgroundAudioRemoteControlClient = null;
		}
	}

	/**
	 * Only the foreground reference is cleared here. The background reference is left for the
	 * caller to replace.
	 */
	private void stopPlayables(final boolean stopBackgroundPlayables, final boolean stopForegroundPlayables) {
		if (_backgroundAudioPlayable != null && stopBackgroundPlayables) {
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		if (_foregroundPlayable != null && stopForegroundPlayables) {
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	public IPlayableContent getFocusContent() {
		return _foregroundPlayable;
	}

	public AudioPlayable getBackgroundAudioPlayable() {
		return _backgroundAudioPlayable;
	}

	/**
	 * Uses reset rather than pause before releasing, and then drops focus.
	 */
	public void onFocusArticleChanged() {
		if (null != _foregroundPlayable) {
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		// Only key-up events are handled, so one button press gives one command. Key codes not
		// listed leave command null, and nothing is sent.
		if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null && event.getAction() == KeyEvent.ACTION_UP) {
			String command = null;
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					command = "TOGGLE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					command = "PAUSE_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					command = "PLAY_BACKGROUND_AUDIO";
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					command = "STOP_BACKGROUND_AUDIO";
					break;
			}

			if (command != null) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, command);
			}
		} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			if (_foregroundPlayable instanceof AudioPlayable) {
				final IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
				final AudioOverlay audioOverlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();

				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audioOverlay.id);

				playDelegate.pause();
			}

			if (_backgroundAudioPlayable != null) {
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s",
						_backgroundAudioPlayable.getAudioOverlay().id);

				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		}
	}

	/**
	 * Callbacks from anything other than the current background playable are ignored. PLAYING maps
	 * to the playing state, and every other play state maps to paused.
	 */
	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
		@Override
		public void onPlayStateChange(final IPlayableContent source, final IPlayable.PlayState playState) {
			if (_backgroundAudioPlayable == source) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

				if (_backgroundAudioRemoteControlClient != null) {
					_backgroundAudioRemoteControlClient.setPlaybackState(playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING
							: RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {

		@Override
		public void onDispatch(Activity activity) {
			// Only a pausing FolioActivity has any effect. The playable is released either way,
			// but the reference is kept unless the activity is finishing.
			if (activity instanceof FolioActivity && _foregroundPlayable != null) {
				_foregroundPlayable.getPlayDelegate().pause();
				_foregroundPlayable.getPlayDelegate().release();

				if (activity.isFinishing()) {
					_foregroundPlayable = null;
				}
			}
		}
	};

	public void informOfArchive(final Folio archiveFolio) {
		stopBackgroundAudio(archiveFolio);
	}

	public void informOfDownloadCancellation(final Folio folio) {
		stopBackgroundAudio(folio);
	}

	/**
	 * Folios are compared by identity, so a different Folio object for the same content does not
	 * stop the audio.
	 */
	private void stopBackgroundAudio(final Folio folio) {
		if (_backgroundAudioPlayable != null) {
			if (_backgroundAudioPlayable.getArticle().getFolio() == folio) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
			}
		}
	}
}
