/*
 * Wraps one audio overlay of an article in an Android MediaPlayer whose lifecycle is driven by an
 * anonymous ContentPlayDelegate. play() creates the player on first use and prepares it
 * asynchronously, onPrepared seeks to the saved position and starts only if the delegate is still
 * PLAYING, and reset/release tear the player down. Overlay actions, audio-focus changes and
 * completion all go back through that same delegate, so its play state and the player stay in
 * step. A self-rescheduling runnable on the UI thread reports position and duration to an optional
 * ProgressListener while playback runs, and the delegate's player calls must happen on the main
 * thread.
 */
package com.prilano.sport.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.IPlayableContent;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.content.delegates.ContentPlayDelegate;
import com.prilano.sport.content.delegates.IPlayable;
import com.prilano.sport.content.overlays.binding.IOverlayActionTarget;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.AudioOverlay;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.OverlayAction;
import com.prilano.sport.foliomodel.PauseOverlayAction;
import com.prilano.sport.foliomodel.StartOverlayAction;
import com.prilano.sport.foliomodel.StopOverlayAction;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.utils.MediaUtils;
import com.prilano.sport.utils.concurrent.CalledFromWrongThreadException;
import com.prilano.sport.utils.concurrent.ThreadUtils;

public class AudioPlayable implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener, IPlayableContent, IOverlayActionTarget
{
    /**
     * Number of pause points; it is used only to shorten the progress polling interval in
     * onPrepared.
     */
    private final int _pauseAssetCount;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;

    private final Article _article;
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;

    private MediaPlayer _mediaPlayer = null;
    /**
     * Last known playback position. It is kept across release so the next prepare can seekTo it,
     * and only reset sets it back to 0.
     */
    private int _seekProgress = 0;
    /**
     * Stays 0 until onPrepared reads the player's duration.
     */
    private int _duration = 0;
    private boolean _hasDeviceAudioFocus = false;
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;
    /**
     * Delay passed to postOnUiThread between progress reports; onPrepared can lower it but never
     * raises it above 314.
     */
    private int _progressUpdateInterval = 314;

    //region ProgressListener
    public interface ProgressListener
    {
        void onProgress(boolean isPlaying, int seekProgress, int duration);
    }

    /**
     * Reports progress and reposts itself only while the player is playing, so the loop ends on
     * its own once playback pauses or stops. setProgressListener or gainFocusAndStartPlaying must
     * post it again to restart it.
     */
    private final Runnable _progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_progressListener != null)
            {
                boolean isPlaying = false;
                // Before preparation the player's position is not read, so the listener gets the
                // saved _seekProgress instead.
                if (_mediaPlayer != null && _isMediaPlayerPrepared)
                {
                    try
                    {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    }
                    catch (IllegalStateException ise)
                    {
                        // MediaPlayer must have been released just now
                    }
                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);
                    if (isPlaying)
                    {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                }
                else
                {
                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);
                }
            }

            // Runs even when no listener is set, so any run that finds the player idle or gone
            // also ends tracking.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying())
            {
                _tracker.trackStop();
            }
        }
    };

    /**
     * Setting a listener posts an immediate report; passing null stops future reports because the
     * runnable checks the field on each run.
     */
    public void setProgressListener(ProgressListener listener)
    {
        _progressListener = listener;
        if (_progressListener != null)
        {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }
    //endregion

    public AudioOverlay getAudioOverlay()
    {
        return _audioOverlay;
    }

    public Article getArticle()
    {
        return _article;
    }

    public AudioPlayable(Article article, AudioOverlay audioOverlay, int pauseAssetCount, final OverlayTracker tracker, final ThreadUtils threadUtils, final MediaUtils mediaUtils, final MediaPlaybackManager mediaPlaybackManager)
    {
        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;

        _article = article;
        _audioOverlay = audioOverlay;

        // Each override acts on the player only when the matching super call returns true, so the
        // base delegate's state decides whether anything happens.
        _playDelegate = new ContentPlayDelegate(this)
        {
            @Override
            public boolean play()
            {
                //Must be called on UI thread
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }

                if (super.play())
                {
                    _tracker.trackStart(false);
                    // The first play after construction or after release builds a fresh player,
                    // and the overlay first registers with the playback manager as either
                    // background audio or focus content.
                    if (_mediaPlayer == null)
                    {
                        try
                        {
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                            if (_audioOverlay.continuePlayingInBackground)
                            {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            }
                            else
                            {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                            }

                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Preparation is asynchronous; playback starts later in onPrepared,
                            // not here.
                            _mediaPlayer.prepareAsync();
                        }
                        catch (Exception e)
                        {
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            // reset() releases the half-built player and sets it to null, so the
                            // following release() only runs the base release.
                            reset();
                            release();
                        }
                    }
                    else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying())
                    {
                        // A prepared but idle player, for example after a pause or a denied focus
                        // request, resumes here without being prepared again.
                        gainFocusAndStartPlaying();
                    }

                    return true;
                }

                return false;
            }

            @Override
            public boolean pause()
            {
                //Must be called on UI thread
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }

                if (super.pause())
                {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying())
                    {
                        //Playable can be paused while MediaPlayer is preparing for playback so we must check IsPlaying()
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }

                    //Stop tracking even if the player was not playing yet
                    _tracker.trackStop();

                    return true;
                }

                return false;
            }

            @Override
            public void release()
            {
                //Must be called on UI thread
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }

                super.release();
                if (_mediaPlayer != null)
                {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);

                    if (_progressListener != null)
                    {
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }
                    // The position is captured before releasing so a later play() can prepare a
                    // new player and seek back to it.
                    _seekProgress = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;
                    // Focus is abandoned only if gainFocusAndStartPlaying obtained it.
                    abandonFocus();
                }
            }

            @Override
            public boolean reset()
            {
                //Must be called on UI thread
                if (!_threadUtils.isMainThread())
                {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }

                // The position and the listener are zeroed even when the base reset refuses the
                // state change.
                _seekProgress = 0;
                if (_progressListener != null)
                {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }

                if (super.reset())
                {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                    if (_mediaPlayer != null)
                    {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }

                    return true;
                }

                return false;
            }

            @Override
            public boolean changeVolume(float volume)
            {
                if (super.changeVolume(volume))
                {
                    // An unprepared player is skipped here; onPrepared applies the delegate's
                    // stored volume once the player is ready.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared)
                    {
                        _mediaPlayer.setVolume(volume, volume);
                    }

                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Playback starts only after AUDIOFOCUS_GAIN is granted on the music stream. The progress loop
     * is posted again because it stops itself whenever playback is not running.
     */
    private void gainFocusAndStartPlaying()
    {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();

            if (_progressListener != null)
            {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        }
        else
        {
            //We failed to request audio focus so pause and allow the request to be tried again later
            _playDelegate.pause();
        }
    }

    /**
     * The flag keeps focus from being abandoned when it was never granted, for example when a
     * release follows a denied request.
     */
    private void abandonFocus()
    {
        if (_hasDeviceAudioFocus)
        {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    public String getDisplayTitle()
    {
        // Article title, or the overlay id if the title is blank
        String title = _article.getTitle();
        if (title == null || title.trim().isEmpty())
        {
            title = this._audioOverlay.id;
        }
        return title.trim();
    }

    /**
     * Prefers the folio number and falls back to the magazine title when the number is null or
     * blank. It returns "" when there is no folio or the title is null, and a number of " 12 "
     * gives "12".
     */
    public String getDisplaySubtext()
    {
        // Folio # if exists else Magazine Title.
        String text = null;
        Folio folio = _article.getFolio();
        if (folio != null)
        {
            text = folio.getFolioNumber();
            if (text == null || text.trim().isEmpty())
            {
                text = folio.getMagazineTitle();
            }
        }

        if (text == null)
        {
            text = "";
        }

        return text.trim();
    }

    public int getDuration()
    {
        return _duration;
    }

    public int getProgress()
    {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate()
    {
        return _playDelegate;
    }

    /**
     * Start plays and pause pauses. Stop resets and then releases, so the next start prepares a
     * new player from position 0. Other action types are ignored.
     */
    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type eventType)
    {
        if (action instanceof StartOverlayAction)
        {
            _playDelegate.play();
        }
        else if (action instanceof PauseOverlayAction)
        {
            _playDelegate.pause();
        }
        else if (action instanceof StopOverlayAction)
        {
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Callbacks from a player that has since been released and replaced are ignored by
        // comparing it with the current instance.
        if (mp != null && _mediaPlayer == mp)
        {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);

            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();

            if (_duration > 0 && _pauseAssetCount > 0)
            {
                // Polls at least twice per pause segment, capped at 314. For example, a duration
                // of 6000 with 10 pause assets gives 6000/10/2 = 300, so the interval becomes 300.
                // Integer division can give 0 for very short audio or many assets.
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }

            // Restores the position saved by release, or 0 after a reset.
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

            // If the delegate was paused while preparing, the player is left prepared but stopped
            // until the next play().
            switch (_playDelegate.getPlayState())
            {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != null && _mediaPlayer == mp)
        {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            // Reset zeroes the position and release frees the player, so playing again starts from
            // the beginning with a new player.
            _tracker.trackStop();
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion next, which resets and releases this
        // overlay.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // restore the normal volume
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                // Volume 1 undoes the ducked volume of 0.2 set for
                // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK below.
                _playDelegate.changeVolume(1f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                //We lost audio focus for an indefinite amount of time. Pause and release the player
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                // The player is freed but _seekProgress was saved during release, so a later
                // play() resumes from where focus was lost.
                _playDelegate.release();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //We lost audio focus temporarily. Pause playback
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //We lost audio focus temporarily but are allowed to play quietly
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                _playDelegate.changeVolume(0.2f);
                break;

            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }
}
