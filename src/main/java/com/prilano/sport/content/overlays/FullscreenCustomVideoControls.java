/*
 * Changes the shared video controls only in that each visibility change also sets the system UI
 * flags.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The controls of the fullscreen video: the system bars come and go with them, so the video fills
 * the whole screen while the controls are hidden.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {

    public FullscreenCustomVideoControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The layout flags are kept in both cases so the content stays laid out behind the bars;
        // IMMERSIVE keeps the hidden bars away until the user swipes.
        int layout = SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        setSystemUiVisibility(visibility == VISIBLE ? layout
                : layout | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE);
    }
}
