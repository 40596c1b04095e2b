/*
 * Action type for starting a target, with a stopAtEnd flag off by default.
 */
package com.prilano.sport.foliomodel;

public final class StartOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
}
