// Stand-in for the native PDF reader engine's page view. The engine is absent, so every page request is
// answered at once as failed (status 1) and no document opens.
package com.adobe.reader;

import com.prilano.sport.pdf.PdfPageBitmapRequest;
import com.prilano.sport.pdf.TetraPdfDocument;

public class PageView {

    private static final int STATUS_FAILED = 1;

    private final TetraPdfDocument _document;

    public PageView(TetraPdfDocument document) {
        _document = document;
    }

    public void openDocument(PdfPageBitmapRequest request) {
        getPageBitmap(request);
    }

    public void getPageBitmap(PdfPageBitmapRequest request) {
        _document.onPageBitmapReady(request.pageNum, STATUS_FAILED, null, null);
    }

    public void cancelGetPageBitmap() {
    }

    public void closeDocument() {
    }
}
