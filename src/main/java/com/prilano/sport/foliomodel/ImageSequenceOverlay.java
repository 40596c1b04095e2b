/*
 * Frame sequence overlay with an asset list per orientation, at 16 frames per second by default;
 * swipe, tap and circular viewing start enabled while autostart is off.
 */
package com.prilano.sport.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {

	public List<Asset> landscapeAssets;
	public List<Asset> portraitAssets;
	
	public boolean circularViewEnabled = true;
	public boolean swipeEnabled = true;
	public boolean tapEnabled = true;
	
	public float framesPerSecond = 16f;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public int loopCount = 0;
	
	public boolean autoPlayStopAtLast = false;
	public boolean reverseImageOrder = false;

	public ImageSequenceOverlay(String id) {
	    super(id);
	}
}
