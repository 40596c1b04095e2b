/*
 * Pannable image overlay with per-orientation assets and starting viewports; the anchor defaults
 * to (0.5, 0.5) and the viewports start null.
 */
package com.prilano.sport.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {

    public PointF anchorPoint = new PointF(0.5f, 0.5f);
    public Asset landscapeAsset;
    public Asset portraitAsset;
    public Rect landscapeInitialViewport;
    public Rect portraitInitialViewport;

    public ImagePanOverlay(String id) {
	super(id);
    }
}
