/*
 * URI-addressed content with a size; the uri null check runs only when assertions are enabled.
 */
package com.prilano.sport.foliomodel;

import android.net.Uri;

public abstract class Asset {

	public Uri uri;
	public Dimension size;
	
	public Asset(Uri uri, Dimension size) {
		
		assert uri != null;
		
		this.uri = uri;
		this.size = size;
	}
}
