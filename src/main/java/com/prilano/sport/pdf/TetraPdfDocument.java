package com.prilano.sport.pdf;

import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.prilano.sport.image.RefCountedBitmap;

/**
 * Represents a PDF document to be rendered by Tetra PDF.
 */
public class TetraPdfDocument extends PdfDocument {

  // Page view manager
  private final PageView _pageView;

  public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String filePath) {
    super(pdfLibrary, filePath);
    _pageView = new PageView(this);
  }

  @Override
  synchronized public void close() {
    super.close();
    _pageView.closeDocument();
  }

  public void postToWorkerThread(Runnable event) {

    if (_pdfLibrary == null) {

      throw new IllegalStateException("_pdfLibrary is null");
    } else {
      ((TetraPdfLibrary) _pdfLibrary).postToWorkerThread(event);
    }
  }

  @Override
  synchronized public void getPageBitmapAsync(PdfPageBitmapRequest request) {

    // One outstanding request per document; onPageBitmapReady clears the flag when the result
    // arrives.
    if (!_renderPending.compareAndSet(false, true)) {
      throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
    }

    // Notify the PDF library about the request
    _pdfLibrary.onGetPageBitmap(this);

    // The first request opens the document and runs once it is open; onOpened sets the flag.
    if (!_opened) {
      // Open the document and store the pageBitmap request to be issued when the document opens
      _pageView.openDocument(request);
    } else {
      // Get the page bitmap
      _pageView.getPageBitmap(request);
    }
  }

  @Override
  public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
    // Always null; this document only supports the asynchronous path.
    return (null);
  }

  @Override
  public void cancelGetPageBitmap() {

    // Cancels in the page view only when a request was actually pending.
    if (_renderPending.getAndSet(false)) {
      _pageView.cancelGetPageBitmap();
    }
  }

  // Trims the cache.
  public void trimCache(final ARDocViewManager docViewManager) {

    if (_pdfLibrary != null) {
      ((TetraPdfLibrary) _pdfLibrary).trimCache(docViewManager);
    }
  }

  // Marks the document as opened
  @SuppressWarnings("UnusedDeclaration")
  public void onOpened() {
    _opened = true;
  }

  // Returns the page view associated with this document
  @SuppressWarnings("UnusedDeclaration")
  public PageView getPageView() {
    return _pageView;
  }
}
