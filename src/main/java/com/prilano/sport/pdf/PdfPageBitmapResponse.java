package com.prilano.sport.pdf;

import android.graphics.Rect;

import com.prilano.sport.image.RefCountedPdfBitmap;

/**
 * Response structure for a PDF page bitmap.
 */
public class PdfPageBitmapResponse {
	
	/**
	 * -1 means no status has been set yet.
	 */
	public int status = -1;
	public int pageNum = -1;
	public RefCountedPdfBitmap refPdfBitmap = null;
	public Rect cropBox = null;	
}
