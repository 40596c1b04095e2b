/*
 * Bindable button overlay holding an asset per visual state and orientation, plus a state
 * transition duration that defaults to 500.
 */
package com.prilano.sport.foliomodel;

public class ButtonOverlay extends BindableOverlay {

    public Asset landscapeNormalAsset;
    public Asset landscapeSelectedAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeDisabledAsset;

    public Asset portraitNormalAsset;
    public Asset portraitDownAsset;
    public Asset portraitDisabledAsset;

    public int stateTransitionDuration = 500;

    public ButtonOverlay(String id) {
	super(id);
    }
}
