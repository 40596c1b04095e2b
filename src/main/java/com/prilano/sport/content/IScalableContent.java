package com.prilano.sport.content;

import android.graphics.Rect;

/**
 * Scaled content; a container passes a viewport rect, in the child's own coordinates, only to
 * children that need it.
 */
public interface IScalableContent {

    /*
     * Implemented by content that can be scaled.
     * The rect gives the visible part of the content and can be null.
     */
    void setScalingFactor(float baseScale, float newScale, final Rect rect, boolean force);

    /*
     * Sets the visible viewport of the content after scaling.
     */
    void setViewportWhenScaled(final Rect rect, boolean force);
    
}
