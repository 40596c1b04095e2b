/*
 * Image overlay with per-orientation assets and PDF thumbnails; by default it does not scale,
 * centers both ways, uses background color 0 (Color.TRANSPARENT) and a white PDF background.
 */
package com.prilano.sport.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay {

	public int backgroundColor = 0;
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
	public VerticalJustification verticalJustification = VerticalJustification.CENTER;
	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
	
	public Asset landscapeAsset;
	public Asset portraitAsset;
	
	public int pdfBackgroundColor = Color.WHITE;
	public Asset landscapePdfThumbnail;
	public Asset portraitPdfThumbnail;

	public ImageOverlay(String id) {
	    super(id);
	}
}
