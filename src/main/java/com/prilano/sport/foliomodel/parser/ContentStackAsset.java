package com.prilano.sport.foliomodel.parser;

/**
 * This class is a wrapper for the multiple assets that can be
 * defined for a content stack.
 */
class ContentStackAsset {
	/** Asset used for the content block */
	public AssetRendition content;
	/** Asset used for the thumbnail generation*/
	public AssetRendition thumbnail;
	/**
	 * Asset used for the scrubber view in flow mode.
	 */
	public AssetRendition scrubber;
}
