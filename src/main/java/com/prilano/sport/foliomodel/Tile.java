/*
 * One indexed tile of content with its bounds, browse and scrubber thumbnails, and the overlays
 * placed on it. Every field is fixed at construction; the overlay list starts empty and is filled
 * afterwards.
 */
package com.prilano.sport.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Tile {
    public final int index;
    public final Asset content;
    public final Rect bounds;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;

    public final List<Overlay> overlays;

    public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
	this.index = index;
	this.content = content;
	this.bounds = bounds;
	this.browseThumbnail = browseThumbnail;
	this.scrubberThumbnail = scrubberThumbnail;

	this.overlays = new ArrayList<Overlay>();
    }
}
