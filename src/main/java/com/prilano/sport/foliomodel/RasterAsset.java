/*
 * Asset for raster image content, adding nothing to Asset.
 */
package com.prilano.sport.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset {

	public RasterAsset(Uri uri, Dimension dimension) {
		super(uri, dimension);
	}
}
