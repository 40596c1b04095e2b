package com.prilano.sport.content;

import static com.prilano.sport.debug.log.DpsLogCategory.PDF;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.HorizontalJustification;
import com.prilano.sport.foliomodel.PdfAsset;
import com.prilano.sport.foliomodel.ScalingBehavior;
import com.prilano.sport.foliomodel.VerticalJustification;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.image.RefCountedPdfBitmap;
import com.prilano.sport.model.Article;
import com.prilano.sport.pdf.PdfDocument;
import com.prilano.sport.pdf.PdfManager;
import com.prilano.sport.pdf.PdfPageBitmapRequest;
import com.prilano.sport.pdf.PdfPageBitmapResponse;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.PdfUtils;
import com.prilano.sport.utils.concurrent.PrioritizedTaskScheduler;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer {

    /** PDF asset object. */
    private final PdfAsset _asset;

    /** Whether renderer is associated with an overlay. */
    private boolean _isOverlay = false;

    /** Whether renderer is viewport scalable. */
    private boolean _isViewportScalable = false;

    /** PDF rendered bitmap scaling factor. */
    private float _scalingFactor = 1.0f;

    /** PDF rendered bitmap scaling factor, only used when text scaling is on, as an anchor for _scalingFactor. */
    private float _anchorScalingFactor = 1.0f;

    /** Max allowed anchor scaling factor. */
    private final float _maxAnchorScalingFactor;

    /** Rect of ViewPort used by the previous render. */
    private Rect _prevViewportRect = new Rect();

    /** Rect of ViewPort used to render bitmap. */
    private Rect _viewportRect = new Rect();

    /** Dimensions of content provided by a document. */
    private Dimension _contentDeclaredSize = null;

    /** Overlay container window dimensions. */
    private Dimension _windowSize = null;

    /** Horizontal justification of content within window. */
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;

    /** Vertical justification of content within window. */
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;

    /** Scaling behavior of overlay. */
    private ScalingBehavior _scalingBehavior = null;

    /** PDF document listener. */
    private PdfDocumentAdviseSink _sink = null;

    /** PDF document. */
    private PdfDocument _pdfDoc = null;

    /** PDF manager. */
    private PdfManager _pdfManager;

    ThreadUtils _threadUtils;

    BitmapFactory _bitmapFactory;

    final FileUtils _fileUtils;

    /**
     * Construct PdfAssetRenderer instance
     *
     * @param article Article of the asset
     * @param asset PDF asset to render
     * @param scheduler worker pool the render tasks are scheduled on
     * @param isViewportScalable Whether this renderer is viewport scalable.
     * @param folioViewUtils FolioViewUtils helper object.
     * @throws IllegalArgumentException if the article or its folio is null.
     */
    public PdfAssetRenderer(final Article article, final PdfAsset asset,
            final PrioritizedTaskScheduler<LoadPriority> scheduler, final PdfManager pdfManager,
            final boolean isViewportScalable, FolioViewUtils folioViewUtils, ThreadUtils threadUtils,
            BitmapFactory bitmapFactory, FileUtils fileUtils) {
        super(scheduler);
        if (article == null || article.getFolio() == null) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }
        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;

        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(_asset);
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {

        // Rendering blocks for up to 15 seconds per wait on the Tetra path, so running it on the
        // main thread is refused outright.
        if (_threadUtils.isMainThread()) {
            // Should never render a PDF on main-thread
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // A non-scalable renderer must keep rendering with the same viewport; save the
        // current viewport for comparison on the next render.
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect)
                && !_isViewportScalable) {
            throw new IllegalStateException(
                    "Should not render with a diff viewport on a non-Scalable render.");
        } else {
            _prevViewportRect.set(_viewportRect);
        }

        // prepare parameters for getPageBitmap().
        String pdfFilePath = _asset.uri.getPath();
        pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(pdfFilePath);
        // The asset's page index is one-based, while the request takes a zero-based page; anything
        // below 1 falls back to the first page, so index 3 maps to page 2 and index 0 maps to page
        // 0.
        final int pageNum = (_asset.pageIndex >= 1) ? _asset.pageIndex - 1 : 0;

        final PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = pdfFilePath;
        request.pageNum = pageNum;
        request.zoomLevel = _scalingFactor;
        request.anchorZoomLevel = _anchorScalingFactor;
        request.scalingBehavior = _scalingBehavior;
        request.srcRect = calculateSrcRect();
        request.declaredSize = _contentDeclaredSize;
        request.viewportRect = _viewportRect;
        request.windowSize = _windowSize;
        request.horizontalJustification = _horizontalJustification;
        request.verticalJustification = _verticalJustification;
        request.isOverlay = _isOverlay;

        RefCountedPdfBitmap ret = null;

        // get bitmap from PdfLibrary(Tetra/MuPdf)
        PdfPageBitmapResponse response;
        if (PdfUtils.enableMuPDF) {
            response = getPageBitmapViaMuPDF(request);
        } else {
            response = getPageBitmapViaTetra(request);
        }

        if (response != null) {
            // Status 7 is surfaced as an OutOfMemoryError, 5 and 6 as a cancellation, and any
            // other non-zero status or a missing bitmap as a failure; only status 0 with a bitmap
            // reaches the code below.
            if (response.status == 7) {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (response.status == 6 || response.status == 5) {
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (response.status != 0 || response.refPdfBitmap == null) {
                throw new IllegalStateException("getPageBitmap failed");
            }

            // The bitmap records the source rect and scaling factor it was rendered with, so later
            // consumers can tell which part of the page it covers and at what zoom.
            if (response.refPdfBitmap != null) {
                response.refPdfBitmap.setViewport(request.srcRect);
                response.refPdfBitmap.setScalingFactor(_scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);
                ret = response.refPdfBitmap;
            }
        }

        // This is null only when the library returned no response at all; every non-null response
        // either throws above or yields a bitmap.
        return ret;
    }

    /**
     * Get page bitmap via Tetra.
     *
     * @param request PdfPageBitmapRequest object.
     * @return PdfPageBitmapResponse object.
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(final PdfPageBitmapRequest request) {
        // open the PDF document if doc has not been opened.
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // create PdfDocumentAdviseSink object as the response receiver.
        final Object responseReadySignal = new Object();
        // A fresh sink and signal object are made for every request, so a late callback from an
        // earlier request cannot wake this wait.
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);

        // if PdfDocument is not opened, then open it.
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        // make the getPageBitmap() request.
        final long startTime = System.currentTimeMillis();
        _pdfDoc.getPageBitmapAsync(request);

        // The status is checked while holding the signal's monitor, and the callback notifies
        // under the same monitor, so a notify that arrives before wait() begins is not lost.
        synchronized (responseReadySignal) {
            // waiting for the PdfPageBitmapResponse.
            // if time elapsed since startTime reaches 15 seconds, timeout.
            // if getPageBitmap() is interrupted, cancel.
            while (_sink._status == -1) {
                try {
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException e) {
                    DpsLog.d(PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            request.filePath, request.pageNum,
                            System.currentTimeMillis() - startTime);
                    // Interruption cancels the native request and reports status 6, which render()
                    // turns into a CancellationException.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }

                final long timeElapsed = System.currentTimeMillis() - startTime;
                // wait() can return early on a notify or spurious wakeup, so elapsed time is
                // measured against the start rather than per wait.
                if (timeElapsed >= 15000L) {
                    DpsLog.w(PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            request.filePath, request.pageNum, timeElapsed);
                    _sink._status = 5;
                }

                // After a timeout or out of memory the document is closed and released; unload()
                // clears _pdfDoc, so the next render opens the file again.
                if (_sink._status == 5 || _sink._status == 7) {
                    // in case of timeout or out of memory, close the doc and release it.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        // _pdfDoc may have been cleared by unload() inside the loop, hence the null check before
        // detaching.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

        // get PdfPageBitmapResponse data.
        final PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        if (response.status == 0) {
            // A callback for another page is treated as a failure with status 1 rather than being
            // returned as the requested page.
            if (request.pageNum == _sink._pageNum) {
                response.pageNum = _sink._pageNum;
                if (_sink._bitmap != null) {
                    try {
                        // The callback's bitmap is copied into a ref-counted bitmap; if that copy
                        // runs out of memory, the result becomes status 7 rather than throwing.
                        response.refPdfBitmap =
                                _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            } else {
                DpsLog.e(PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
                        request.filePath, request.pageNum,
                        System.currentTimeMillis() - startTime);
                response.status = 1;
            }
        }

        // The sink is dropped so that unload() will not detach a finished sink again.
        _sink = null;

        return response;
    }

    /**
     * Get page bitmap via MuPDF.
     *
     * @param request PdfPageBitmapRequest object.
     * @return PdfPageBitmapResponse object.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(final PdfPageBitmapRequest request) {
        // MuPDF renders synchronously on this thread, so no sink, wait or timeout is involved
        // here.
        RefCountedBitmap bitmap = null;

        // open the PDF document if doc has not been opened.
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // if PdfDocument is not opened, then open it.
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(PDF, "Failed to open: %s, page %d", request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        PdfPageBitmapResponse response = null;
        try {
            // get PdfPageBitmapResponse data.
            bitmap = _pdfDoc.getPageBitmapSync(request);

            response = new PdfPageBitmapResponse();
            if (bitmap != null) {
                response.status = 0;
                response.refPdfBitmap = bitmap.toPdf();
                response.cropBox = null;
            }
            else {
                response.refPdfBitmap = null;
                // A null bitmap from the synchronous call is reported as a cancellation, status 6.
                response.status = 6;
            }
        } catch (OutOfMemoryError e) {
            DpsLog.w(PDF, "getPageBitmap is out of memory");
            if (response == null) {
                response = new PdfPageBitmapResponse();
            }
            response.refPdfBitmap = null;
            response.status = 7;
        } finally {
            // The source bitmap is always released once its PDF form has been taken, including on
            // out of memory.
            if (bitmap != null)
                bitmap.release();
        }

        return response;
    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // Prevent non-viewport scalable renderer from creating a super-large bitmap.
        if (!_isViewportScalable) {
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }

    @Override
    public void setViewport(final Rect viewport) {
        // Only viewport scalable renderers may take a viewport
        if (!_isViewportScalable) {
            throw new IllegalStateException(
                    "Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }
        // A null or empty viewport leaves the previous viewport unchanged.
        if (viewport != null && !viewport.isEmpty()) {
            _viewportRect.set(viewport);
        }
    }

    @Override
    public Rect getViewport() {
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(final Dimension contentDeclaredSize) {
        _contentDeclaredSize = contentDeclaredSize;
    }

    @Override
    public void setScalingBehavior(final ScalingBehavior scalingBehavior) {
        // Setting a scaling behavior is what marks the renderer as an overlay; calculateSrcRect
        // then switches to overlay clipping.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification justification) {
        _horizontalJustification = justification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification justification) {
        _verticalJustification = justification;
    }

    @Override
    public void unload() {
        if (_pdfDoc != null) {
            // The sink is detached before the document is released so that no callback targets a
            // released document.
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /** Calculates the source rect of the page to render. */
    private Rect calculateSrcRect() {
        /*
         * For the srcRect, we want to be clipped by the viewport. If no viewport, we take the pdf's
         * dimensions (Scaled to a zoom factor).
         */
        final int scaledW = Math.round(_asset.size.width * _scalingFactor);
        final int scaledH = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(0, 0, scaledW, scaledH);

        if (_isOverlay) {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size,
                    _viewportRect, _scalingBehavior, _scalingFactor, _verticalJustification,
                    _horizontalJustification);
        } else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            // intersect() leaves srcRect unchanged when the rects do not overlap.
            srcRect.intersect(_viewportRect);
        }

        DpsLog.v(
                PDF,
                "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                (_windowSize != null ? _windowSize.width : 0),
                (_windowSize != null ? _windowSize.height : 0),
                (_viewportRect != null ? _viewportRect.left : 0),
                (_viewportRect != null ? _viewportRect.top : 0),
                (_viewportRect != null ? _viewportRect.right : 0),
                (_viewportRect != null ? _viewportRect.bottom : 0));

        return srcRect;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /** Callback object for asynchronous requests */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        /**
         * -1 means no callback has arrived yet; the wait loop depends on this value.
         */
        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;
        private final Object _responseReadySignal;

        /**
         * PdfDocumentAdviseSink constructor.
         *
         * @param responseReadySignal caller needs to wait on this object.
         */
        public PdfDocumentAdviseSink(final Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(final int status, final int pageNum, final Bitmap bitmap,
                final Rect cropBox) {
            _status = status;
            _pageNum = pageNum;
            _bitmap = bitmap;
            _cropBox = cropBox;

            // notify the blocked caller thread that PdfPageBitmapResponse data is
            // ready.
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }
}
