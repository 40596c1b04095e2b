/*
 * Bindable frame whose child overlays scroll within per-orientation scrollable bounds; scroll
 * indicators start on and both scroll directions start off.
 */
package com.prilano.sport.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {

    public boolean showScrollIndicators = true;
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    
    public Rect portraitScrollableBounds = null;
    public Rect landscapeScrollableBounds = null;
    
    /**
     * Three-level overlay arrays per orientation, both starting null.
     */
    public Overlay[][][] portraitOverlayChunkGrid;

    public Overlay[][][] landscapeOverlayChunkGrid;
    
    /**
     * The child lists are created empty in the constructor, and their final references cannot be
     * replaced.
     */
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;

    public ScrollableFrameOverlay(String id) {
	super(id);
	
	this.portraitChildren = new ArrayList<Overlay>();
	this.landscapeChildren = new ArrayList<Overlay>();
    }
}
