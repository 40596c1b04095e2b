package com.prilano.sport.foliomodel.parser;

import android.net.Uri;

import com.prilano.sport.foliomodel.Dimension;

/**
 * Used by the parser to represent an asset rendition.
 */
class AssetRendition {
	/* Dimensions of the asset */
	public Dimension size;
	/* Source of the asset */
	public Uri source;
	/* Type of content the asset represents */
	public AssetType type;
	/* Signifies whether or not the asset has pre-rasterized overlays */
	public boolean includesOverlays = false;
	/* Signifies whether or not the asset has been balanced into pagination pieces */
	public boolean paginated = false;
}
