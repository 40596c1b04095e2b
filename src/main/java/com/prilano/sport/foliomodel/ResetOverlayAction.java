/*
 * Action type for resetting a target, carrying only the inherited target.
 */
package com.prilano.sport.foliomodel;

public final class ResetOverlayAction extends OverlayAction {
}
