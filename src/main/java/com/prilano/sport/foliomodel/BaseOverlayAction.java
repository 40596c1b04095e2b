/*
 * Common base of overlay actions and action groups, with a loop count defaulting to one.
 */
package com.prilano.sport.foliomodel;

public abstract class BaseOverlayAction {

	public int loopCount = 1;
}
