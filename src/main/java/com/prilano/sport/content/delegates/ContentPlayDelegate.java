/*
 * Keeps the play state and volume of one playable content item and reports state transitions to a
 * single optional listener. Each play, pause and reset call updates the state first, then notifies
 * the listener, and returns whether anything changed. Volume is stored here and read back through
 * getVolume.
 */
package com.prilano.sport.content.delegates;

import com.prilano.sport.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable
{
    private final IPlayableContent _playable;
    /**
     * At most one listener; setting a new one replaces the old, and null turns notifications off.
     */
    private OnPlayStateChangedListener _listener;
    private PlayState _state = PlayState.RESET;
    private float _volume = 1.0f;

    public ContentPlayDelegate(final IPlayableContent playableContent)
    {
        _playable = playableContent;
    }

    @Override
    public boolean play()
    {
        boolean changed = false;
        // Calling play from RESET or PAUSED moves to PLAYING and returns true; a second play
        // returns false and the listener is not called.
        if (_state != PlayState.PLAYING)
        {
            _state = PlayState.PLAYING;
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean pause()
    {
        boolean changed = false;
        // Pause works only from PLAYING, so pausing while RESET returns false and keeps the state
        // RESET.
        if (_state == PlayState.PLAYING)
        {
            _state = PlayState.PAUSED;
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public void release()
    {
        if (_state == PlayState.PLAYING)
        {
        }
    }

    @Override
    public boolean reset()
    {
        boolean changed = false;
        // Resetting from PLAYING or PAUSED returns true; resetting when already RESET is a no-op
        // that returns false.
        if (_state != PlayState.RESET)
        {
            _state = PlayState.RESET;
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
            changed = true;
        }
        return changed;
    }

    @Override
    public PlayState getPlayState()
    {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener)
    {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(final float volume)
    {
        // Both ends are accepted: 0.0 and 1.0 pass, while 1.01 or -0.1 throws before any state is
        // touched.
        if (volume < 0.0f || volume > 1.0f)
        {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }
        boolean changed = false;
        // Exact float comparison decides the result, so setting 0.5 twice returns true and then
        // false.
        if (_volume != volume)
        {
            _volume = volume;
            changed = true;
        }
        return changed;
    }

    @Override
    public float getVolume()
    {
        return _volume;
    }
}
