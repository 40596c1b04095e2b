/*
 * Hands pinch events to the central gesture listener.
 */
package com.prilano.sport.folioview.gesture;

import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection for the reader. Quick scale (double tap and drag) is off, so a double tap stays a
 * double tap for the views under the finger.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

    public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
        super(context, listener);
        // setQuickScaleEnabled only exists from KitKat on; older platforms have no quick scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setQuickScaleEnabled(false);
        }
    }
}
