/*
 * Asset for HTML content at a URI, adding nothing to Asset.
 */
package com.prilano.sport.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {

	public HtmlAsset(Uri uri, Dimension dimension) {
		super(uri, dimension);
	}
}
