/*
 * Slideshow action options: 2000 ms between states by default, no transition time, and every flag
 * off.
 */
package com.prilano.sport.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction {

	public boolean stopAtEnd = false;
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
	public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
