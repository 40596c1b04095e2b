/*
 * Overlay action that names the state its target should switch to.
 */
package com.prilano.sport.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction {

    public String state;

}
