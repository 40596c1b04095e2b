/*
 * Play control for content: state transitions, volume in the range 0 to 1, and a listener for
 * state changes.
 */
package com.prilano.sport.content.delegates;

import com.prilano.sport.content.IPlayableContent;

public interface IPlayable
{
    enum PlayState
    {
        RESET,
        PLAYING,
        PAUSED
    }
    
    /**
     * Returns whether the state changed.
     */
    boolean play();
    boolean pause();
    void release();
    boolean reset();
    PlayState getPlayState();

    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    boolean changeVolume(float volume);
    float getVolume();

    interface OnPlayStateChangedListener
    {
        void onPlayStateChange(IPlayableContent playable, PlayState newState);
    }
}
