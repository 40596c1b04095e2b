/*
 * Read while collecting targets on each down.
 */
package com.prilano.sport.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that receives the confirmed taps and double taps of the reader's central gesture handling.
 */
public interface HasOnDoubleTapListener {
    /**
     * A null listener leaves the view out.
     */
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
