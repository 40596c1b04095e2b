package com.prilano.sport.pdf;

import android.graphics.Rect;

import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.HorizontalJustification;
import com.prilano.sport.foliomodel.ScalingBehavior;
import com.prilano.sport.foliomodel.VerticalJustification;

/**
 * Request structure for a PDF page bitmap.
 */
public class PdfPageBitmapRequest {

	/**
	 * Documents use filePath as their cache key.
	 */
	public String filePath = null; // mandatory
	/**
	 * -1 means unset and must be replaced by a real page number.
	 */
	public int pageNum = -1; // mandatory
	public double zoomLevel = 1.0; // optional
	public double anchorZoomLevel = 1.0; // optional
	/**
	 * Pixel region of the zoomed page; MuPdfDocument reads it without a null check.
	 */
	public Rect srcRect = null; // optional
	/**
	 * Unzoomed page size; MuPdfDocument multiplies it by zoomLevel without a null check.
	 */
	public Dimension declaredSize = null; // optional
	public Dimension windowSize = null; // optional
	public Rect viewportRect = null; // optional
	public boolean isOverlay = false; // optional
	public ScalingBehavior scalingBehavior = null; // optional
	public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT; // optional
	public VerticalJustification verticalJustification = VerticalJustification.TOP; // optional
}
