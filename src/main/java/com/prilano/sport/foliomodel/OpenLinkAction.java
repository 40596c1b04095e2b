/*
 * Action that opens a URI, with flags for asking confirmation first and for opening inside the
 * app, all set by the constructor.
 */
package com.prilano.sport.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {

	public Uri uri = null;
	public boolean requestConfirmation = false;
	public boolean openInApp = false;
	
	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
}
