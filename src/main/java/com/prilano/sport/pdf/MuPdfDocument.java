/*
 * Renders pages of one PDF file through MuPDFCore into bitmaps taken from a shared pool. The
 * constructor opens the file and counts its pages. getPageBitmapSync draws on the caller's thread
 * and allows only one render at a time through _renderPending. close hands native teardown to the
 * library's worker thread. Asynchronous requests do nothing here.
 */
package com.prilano.sport.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.image.BitmapPool;
import com.prilano.sport.image.RefCountedBitmap;

/**
 * Represents a PDF document to be rendered by MuPDF.
 */
public class MuPdfDocument extends PdfDocument {

    // MuPdf library
    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;

	// Bitmap pool to allocate bitmap from
    private final BitmapPool _bitmapPool;

    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String filePath) {
        super(pdfLibrary, filePath);
        _bitmapPool = bitmapPool;

        try {
            // _opened becomes true only after countPages succeeds; any exception leaves it false,
            // and getPageBitmapSync then returns null without drawing.
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        } catch (Exception e) {
            _opened = false;
        }

        // A file that opens but has zero pages is logged the same way as a failed open, yet
        // _opened stays true.
        if ((!_opened) || (_numPages == 0)) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    synchronized public void close() {
        super.close();
        // Teardown is queued on the worker thread, so it runs after any tasks already posted
        // there.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest request) {
        // intentionally empty
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        RefCountedBitmap refBitmap = null;

        if (_opened) {
            // compareAndSet makes a second concurrent caller fail at once instead of drawing
            // through the same core.
            if (!_renderPending.compareAndSet(false, true)) {
                throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
            }

            // Makes this the library's current PDF, which adds a reference to it and releases the
            // reference held for the previous current PDF.
            _pdfLibrary.onGetPageBitmap(this);

            Dimension dimension = new Dimension(request.srcRect.width(), request.srcRect.height());
            try {
                refBitmap = _bitmapPool.getBitmap(dimension, Bitmap.Config.ARGB_8888, false);

                if (refBitmap != null) {
                    // Full page size at this zoom: a 768x1024 declared size at zoom 1.5 gives
                    // 1152x1536, and srcRect selects the part of it that is drawn into the bitmap.
                    int pageW = (int) Math.round(request.declaredSize.width * request.zoomLevel);
                    int pageH = (int) Math.round(request.declaredSize.height * request.zoomLevel);
                    _muPdfCore.drawPage(refBitmap.getBitmap(), request.pageNum, pageW, pageH, request.srcRect.left, request.srcRect.top,
                            request.srcRect.width(), request.srcRect.height(), request.isOverlay);

                    // Thread.interrupted also clears the flag; an interrupted render gives its
                    // bitmap back to the pool and returns null.
                    if (Thread.interrupted()) {
                        refBitmap.release(); // release immediately to put it back to bitmap pool
                        refBitmap = null;
                    }
                }
            } catch (final OutOfMemoryError e) {
                throw e;
            } finally {
                // Cleared in finally so that an error during drawing does not block later
                // requests.
                _renderPending.set(false);
            }
        }

        return refBitmap;
    }

    @Override
    public void cancelGetPageBitmap() {
        _renderPending.set(false);
    }

    private void closeInternal() {
        if (_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }

    }
}
