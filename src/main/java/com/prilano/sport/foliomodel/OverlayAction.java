/*
 * Base for single actions, each naming a target, unlike action groups.
 */
package com.prilano.sport.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction {

	public String target;
}
