/*
 * Playback state for one video overlay: the seek position and playing flag, each with a signal
 * announcing changes, plus a finished seek time and an analytics tracker. Setters write under the
 * inherited write lock and, when asked, dispatch only after releasing it.
 */
package com.prilano.sport.folioview.model;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.overlays.VideoOverlayTracker;
import com.prilano.sport.content.overlays.CustomVideoView;
import com.prilano.sport.foliomodel.VideoOverlay;
import com.prilano.sport.model.Article;
import com.prilano.sport.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {
    private int _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * Stays -1 until setFinishedSeekTime is called.
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * Can call _signalFactory here because the base constructor has already injected it.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        super(overlay, article);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The tracker is bound to this overlay and article for the life of the view model.
        _tracker = new VideoOverlayTracker(overlay, article);
    }

    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    public void setSeekTime(int seekTime, CustomVideoView videoView, DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }

        // Dispatch happens after the lock is released, so listeners never run while it is held;
        // with NO the value changes silently. The passed view is the signal payload, so listeners
        // can tell which view caused the change.
        if (dispatchChange == DispatchChange.YES) {
            _seekTimeChangedSignal.dispatch(videoView);
        }
    }

    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    public void setPlaying(boolean isPlaying, Object caller, DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _isPlaying = isPlaying;
        } finally {
            _writeLock.unlock();
        }

        if (dispatchChange == DispatchChange.YES) {
            // The payload is the caller object, so listeners receive whoever made the change.
            _isPlayingChangedSignal.dispatch(caller);
        }
    }

    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    public void setFinishedSeekTime(int finishedSeekTime) {
        _finishedPlayingSeekTime = finishedSeekTime;
    }

    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Returns playback to its initial state without dispatching either signal, and leaves the
     * finished seek time untouched.
     */
    public void reset() {
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    public VideoOverlayTracker getTracker() {
        return _tracker;
    }
}
