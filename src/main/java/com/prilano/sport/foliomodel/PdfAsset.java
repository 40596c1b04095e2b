/*
 * Asset pointing at one PDF page by index, set in the constructor.
 */
package com.prilano.sport.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset {

	public int pageIndex = 0;
	
	public PdfAsset(Uri uri, int pageIndex, Dimension dimension) {
		super(uri, dimension);
		
		this.pageIndex = pageIndex;
	}
}
