package com.prilano.sport.foliomodel.parser;

import com.prilano.sport.foliomodel.Dimension;

/**
 * Used by the parser to represent a overlay asset. This pairs
 * with the AssetRendition class and tracks the currently expected property fields as they are parsed.
 */
class OverlayAsset {
	/* Dimensions of the asset */
	public Dimension size;
	/* Source of the asset */
	public String source;
	/* Type of content the asset represents */
	public AssetType type = AssetType.RASTER;
	/* Identifier for re-bind control purposes */
	public String id;
	/* Identifier for re-bind control purposes */
	public String tag;
	/* Indicates the associated asset is in landscape orientation (portrait if false)*/
	public boolean isLandscape;
}
