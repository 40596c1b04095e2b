/*
 * Link overlay with optional up and down state images; confirmation and in-app opening both start
 * off.
 */
package com.prilano.sport.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {

	public Uri downStateAssetUri;
	public Uri upStateAssetUri;
	public Uri uri;
	public String uriDescription;
	public boolean requestNavigationConfirmation = false;
	public boolean openInApplication = false;

	public HyperlinkOverlay(String id) {
	    super(id);
	}
}
