/*
 * Plays a video on this view's SurfaceTexture and tracks it through a State that goes from
 * UNPREPARED to PREPARING, then between READY and PLAYING, and back to UNPREPARED when the player
 * is released. prepare creates the player and prepares it asynchronously; onPrepared restores the
 * kept position, tells the ready listeners and starts playback if play was called in the meantime.
 * While PLAYING, a runnable reposted every interval reports progress. Pause, completion, errors
 * and loss of audio focus all leave PLAYING and tell the play-state listeners. The texture can
 * appear before or after the player, so both prepare and onSurfaceTextureAvailable attach the
 * surface.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.MediaUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Plays one video through its own MediaPlayer onto a texture. The player exists only between
 * prepare and unprepare or close; the position survives an unprepare. isPlaying tells whether
 * playback is wanted, which a play while unprepared or preparing starts once the player is ready.
 * Call on the main thread.
 */
public class CustomVideoView extends TextureView implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {

    public interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    /**
     * Called once the player is prepared, before a wanted playback starts.
     */
    public interface OnReadyListener {
        void onReady();
    }

    public interface OnProgressListener {
        void onProgress(int progressInMs);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {
            YES, NO
        }

        void onPlayStateChange(Playing playing);
    }

    public enum State {
        UNPREPARED, PREPARING, READY, PLAYING
    }

    /**
     * Milliseconds between progress reports while playing; the first report also comes this long
     * after start.
     */
    private static final int PROGRESS_INTERVAL = 250;

    @Inject SignalFactory _signalFactory;
    @Inject MediaUtils _mediaUtils;
    @Inject ThreadUtils _threadUtils;

    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    /**
     * Copy-on-write lists let a listener add or remove listeners while being notified, since each
     * loop walks a snapshot.
     */
    private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();
    private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
    private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
    private final List<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<OnProgressListener>();
    private final List<OnPlayStateChangeListener> _playStateListeners = new CopyOnWriteArrayList<OnPlayStateChangeListener>();

    private Uri _uri;
    private Dimension _videoSize;
    /**
     * Set by prepare and nulled by releasePlayer, so it is non-null exactly while the state is not
     * UNPREPARED.
     */
    private MediaPlayer _mediaPlayer;
    /**
     * Null before onSurfaceTextureAvailable and after the texture is destroyed; a player prepared
     * then has no surface until one arrives.
     */
    private Surface _surface;
    private State _state = State.UNPREPARED;
    /**
     * Kept apart from _state so that a play during PREPARING is remembered and honoured in
     * onPrepared.
     */
    private boolean _playWanted = false;
    /**
     * Lets start ask for focus only once and lets release give it up only when it was granted.
     */
    private boolean _hasAudioFocus = false;
    /** The position while not playing; playback reads it from the player. */
    private int _position = 0;
    /**
     * Copied from the player in onPrepared and left alone on release, so it stays valid after an
     * unprepare.
     */
    private int _duration = 0;

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick after playback has left PLAYING does nothing and does not repost, which ends
            // the loop.
            if (_state == State.PLAYING) {
                notifyProgress(getProgress());
                _threadUtils.postOnUiThread(this, PROGRESS_INTERVAL, true);
            }
        }
    };

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Injection has to come first, because _signalFactory is only set by the application
        // graph.
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        setSurfaceTextureListener(this);
    }

    public void setDataUri(Uri uri) {
        // Read only by prepare, so a new URI takes effect at the next prepare after an unprepare
        // or close.
        _uri = uri;
    }

    /**
     * The size of the video, used for its aspect ratio until the player reports the real one.
     */
    public void setSize(Dimension size) {
        _videoSize = size;
        // Makes onMeasure fit the view to the new aspect ratio.
        requestLayout();
    }

    public void addOnErrorListener(OnErrorListener listener) { _errorListeners.add(listener); }
    public void removeOnErrorListener(OnErrorListener listener) { _errorListeners.remove(listener); }
    public void addOnFinishedListener(OnFinishedListener listener) { _finishedListeners.add(listener); }
    public void removeOnFinishedListener(OnFinishedListener listener) { _finishedListeners.remove(listener); }
    public void addOnReadyListener(OnReadyListener listener) { _readyListeners.add(listener); }
    public void removeOnReadyListener(OnReadyListener listener) { _readyListeners.remove(listener); }
    public void addOnProgressListener(OnProgressListener listener) { _progressListeners.add(listener); }
    public void removeOnProgressListener(OnProgressListener listener) { _progressListeners.remove(listener); }
    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) { _playStateListeners.add(listener); }
    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) { _playStateListeners.remove(listener); }

    /**
     * Dispatched with this view just before a media player is created.
     */
    public Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

    public void prepare() {
        // Does nothing while a player exists or no URI is set; a play with no URI leaves playback
        // wanted with no player.
        if (_state != State.UNPREPARED || _uri == null) {
            return;
        }
        _creatingMediaPlayerSignal.dispatch(this);
        _mediaPlayer = _mediaUtils.getMediaPlayer();
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        _mediaPlayer.setOnVideoSizeChangedListener(this);
        // PREPARING is set before the calls that can throw; a failure goes through onError, which
        // releases the player and returns the state to UNPREPARED.
        _state = State.PREPARING;
        try {
            _mediaPlayer.setDataSource(getContext(), _uri);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Without a texture yet, onSurfaceTextureAvailable attaches the surface later.
            if (_surface != null) {
                _mediaPlayer.setSurface(_surface);
            }
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Failed to prepare video %s", _uri);
            // Passes the current player so that onError's identity check lets it through; error
            // listeners get MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO as extra.
            onError(_mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Releases the player and keeps the position for the next prepare.
     */
    public void unprepare() {
        // pause runs first so the position is read and listeners are told while the player still
        // exists; when not playing it only clears the wish to play.
        pause();
        releasePlayer();
    }

    /**
     * Releases the player and goes back to the start.
     */
    public void close() {
        unprepare();
        // Set after unprepare, because the pause inside it would otherwise overwrite the position
        // from the player.
        _position = 0;
    }

    public void play() {
        _playWanted = true;
        // PREPARING needs nothing more because onPrepared checks the flag; PLAYING is already
        // playing.
        if (_state == State.UNPREPARED) {
            prepare();
        } else if (_state == State.READY) {
            start();
        }
    }

    public void pause() {
        _playWanted = false;
        if (_state == State.PLAYING) {
            _mediaPlayer.pause();
            // Stored because getProgress and a later prepare read _position whenever the player is
            // not playing.
            _position = _mediaPlayer.getCurrentPosition();
            _state = State.READY;
            notifyPlayState(OnPlayStateChangeListener.Playing.NO);
        }
    }

    /**
     * Also tells the progress listeners when notifyProgress is set. Unprepared, the position is
     * applied by the next prepare.
     */
    public void seekTo(int positionInMs, boolean notifyProgress) {
        _position = positionInMs;
        // Only a prepared player takes a seek; otherwise onPrepared applies the stored position.
        if (isPrepared()) {
            _mediaPlayer.seekTo(positionInMs);
        }
        if (notifyProgress) {
            notifyProgress(positionInMs);
        }
    }

    public int getProgress() {
        // Paused at 12000 ms this returns the stored 12000; while playing it asks the player for
        // the live position.
        return _state == State.PLAYING ? _mediaPlayer.getCurrentPosition() : _position;
    }

    /**
     * In ms; 0 until the video has been prepared once.
     */
    public int getDuration() {
        return _duration;
    }

    public boolean isPlaying() {
        // True from play until pause, completion or an error, even before the player is ready.
        return _playWanted;
    }

    public boolean isPrepared() {
        return _state == State.READY || _state == State.PLAYING;
    }

    public State getState() {
        return _state;
    }

    private void start() {
        // Focus is asked for once per player; playback starts whether it is granted or not.
        if (!_hasAudioFocus) {
            _hasAudioFocus = _mediaUtils.getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        _mediaPlayer.start();
        _state = State.PLAYING;
        notifyPlayState(OnPlayStateChangeListener.Playing.YES);
        _threadUtils.postOnUiThread(_progressRunnable, PROGRESS_INTERVAL, true);
    }

    private void releasePlayer() {
        // Removed first so that no tick reaches a released or null player.
        _threadUtils.removeUiThreadRunnable(_progressRunnable);
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        // Reset from any state, so prepare can run again.
        _state = State.UNPREPARED;
        if (_hasAudioFocus) {
            _hasAudioFocus = false;
            _mediaUtils.getAudioManager().abandonAudioFocus(this);
        }
    }

    private void notifyPlayState(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    private void notifyProgress(int progressInMs) {
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(progressInMs);
        }
    }

    // MediaPlayer callbacks; those of a released player are ignored.

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that has since been released and replaced.
        if (mp != _mediaPlayer) {
            return;
        }
        _state = State.READY;
        _duration = mp.getDuration();
        // Restores the position kept by unprepare or set by seekTo while unprepared; at 0 no seek
        // is needed.
        if (_position > 0) {
            mp.seekTo(_position);
        }
        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }
        // The state is checked again because a ready listener may itself have paused, unprepared
        // or started playback.
        if (_playWanted && _state == State.READY) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != _mediaPlayer) {
            return;
        }
        _threadUtils.removeUiThreadRunnable(_progressRunnable);
        // Keeps the end position so that getProgress and the progress listeners see where playback
        // stopped.
        _position = mp.getCurrentPosition();
        _playWanted = false;
        // The player stays prepared, so the next play goes straight to start.
        _state = State.READY;
        notifyProgress(_position);
        notifyPlayState(OnPlayStateChangeListener.Playing.NO);
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    /**
     * The player is released, keeping the position, before the listeners hear of the error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != _mediaPlayer) {
            // Returning true marks the error as handled, so MediaPlayer does not follow it with
            // onCompletion.
            return true;
        }
        DpsLog.e(DpsLogCategory.VIDEO, "Video error (what=%d, extra=%d) for %s", what, extra, _uri);
        // Read before releasePlayer resets the state; listeners hear NO only if they were told
        // YES.
        boolean wasPlaying = _state == State.PLAYING;
        _playWanted = false;
        releasePlayer();
        if (wasPlaying) {
            notifyPlayState(OnPlayStateChangeListener.Playing.NO);
        }
        for (OnErrorListener listener : _errorListeners) {
            // Listeners receive the player that has already been released.
            listener.onError(mp, what, extra);
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Zero sizes are ignored so that the size given to setSize stays in use.
        if (mp == _mediaPlayer && width > 0 && height > 0) {
            setSize(new Dimension(width, height));
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent and transient loss both pause, which also clears the wish to play, so
        // regaining focus does not resume playback.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
        // Only permanent loss gives the focus up; after a transient loss the focus is kept and
        // start does not ask again.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS && _hasAudioFocus) {
            _hasAudioFocus = false;
            _mediaUtils.getAudioManager().abandonAudioFocus(this);
        }
    }

    // Surface

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        _surface = new Surface(texture);
        if (_mediaPlayer != null) {
            _mediaPlayer.setSurface(_surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (_mediaPlayer != null) {
            _mediaPlayer.setSurface(null);
        }
        _surface.release();
        _surface = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * Fills the given space as far as the video's aspect ratio allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no video size, getDefaultSize returns the spec's size for AT_MOST or EXACTLY and 0
        // for UNSPECIFIED.
        int width = getDefaultSize(_videoSize == null ? 0 : _videoSize.width, widthMeasureSpec);
        int height = getDefaultSize(_videoSize == null ? 0 : _videoSize.height, heightMeasureSpec);
        if (_videoSize != null && _videoSize.isValid()) {
            // Example: a 1600x900 video in 800x600 gives 800x450.
            if (_videoSize.width * height > width * _videoSize.height) {
                height = width * _videoSize.height / _videoSize.width;
            } else {
                width = height * _videoSize.width / _videoSize.height;
            }
        }
        setMeasuredDimension(width, height);
    }
}
