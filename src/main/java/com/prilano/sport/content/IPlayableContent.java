package com.prilano.sport.content;

import com.prilano.sport.content.delegates.IPlayable;

/**
 * Content that can be played back through a player delegate.
 */
public interface IPlayableContent {
    /**
     * @return The player which controls the content
     */
    IPlayable getPlayDelegate();
}
