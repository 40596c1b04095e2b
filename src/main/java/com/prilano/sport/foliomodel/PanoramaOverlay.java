/*
 * Panorama overlay data: limits and starting rotations default to zero, and the field of view
 * starts at 55 within 0 to 100.
 */
package com.prilano.sport.foliomodel;

public class PanoramaOverlay extends Overlay {

    public float upLimit = 0;
    public float downLimit = 0;
    public float leftLimit = 0;
    public float rightLimit = 0;

    public float rotX = 0;
    public float rotY = 0;
    
    public float initialFieldOfView = 55;
    public float minFieldOfView = 0;
    public float maxFieldOfView = 100;
    
    public boolean useRectilinearFieldOfView = false;

    public Asset[] portraitAssets;
    public Asset[] landscapeAssets;

    public PanoramaOverlay(String id) {
	super(id);

	// Each orientation gets a six-slot array whose entries start null for callers to fill in.
	portraitAssets = new Asset[6];
	landscapeAssets = new Asset[6];
    }
}
