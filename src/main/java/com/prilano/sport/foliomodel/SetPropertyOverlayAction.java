/*
 * Action that names a property and the value to give it on the target.
 */
package com.prilano.sport.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction {

    public String propertyName;
    public String propertyValue;

}
