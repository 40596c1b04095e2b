/*
 * Base of overlays: an id, optional bounds for each orientation and a description text for
 * automation.
 */
package com.prilano.sport.foliomodel;

import android.graphics.Rect;

public abstract class Overlay {
    
    public Rect landscapeBounds;
    public Rect portraitBounds;
    public String contentDescriptionForAutomation;
    public String id;
    
    protected Overlay(String id) {
	this.id = id;
    }
}
