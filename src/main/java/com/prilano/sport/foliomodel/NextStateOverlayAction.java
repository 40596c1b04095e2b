/*
 * Action stepping a target's state forward or backward; stopAtEnd starts false.
 */
package com.prilano.sport.foliomodel;

public final class NextStateOverlayAction extends OverlayAction {

	public boolean isForwardDirection;
	public boolean stopAtEnd = false;
	
	public NextStateOverlayAction(boolean isForwardDirection) {
		this.isForwardDirection = isForwardDirection;
	}
}
