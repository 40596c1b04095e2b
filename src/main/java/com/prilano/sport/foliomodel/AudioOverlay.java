/*
 * Audio overlay with separate play and pause asset lists per orientation; the lists start null and
 * autostart is off with zero delay.
 */
package com.prilano.sport.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {

	public Uri uri;
	
	public List<Asset> landscapePlayAssets;
	public List<Asset> landscapePauseAssets;
	
	public List<Asset> portraitPlayAssets;
	public List<Asset> portraitPauseAssets;
	
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	
	public boolean continuePlayingInBackground = false;

	public AudioOverlay(String id) {
	    super(id);
	}
}
