package com.prilano.sport.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.prilano.sport.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents the interface to loading, viewing and releasing a PDF document.
 */
public abstract class PdfDocument {

	// Reference to the PDF library
	protected final PdfLibrary _pdfLibrary;
	protected final String _filePath;

	// Reference counting
	protected int _refCount = 0;

	// List of clients that are sinking events from this PDF document
	protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();

	// Flag indicating if a bitmap is currently being rendered
	protected AtomicBoolean _renderPending = new AtomicBoolean(false);

	// Flag indicating if the PDF file is opened
	protected volatile boolean _opened = false;

	// Constructor
	public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
		_pdfLibrary = pdfLibrary;
		_filePath = filePath;
	}

	// Adds a reference to the document
	synchronized public void AddRef() {
		_refCount++;
	}

	// Releases a reference to the document and returns the _refCount
	synchronized public int Release() {
		// Releasing a document with no references is a usage error and throws instead of going
		// negative.
		if (_refCount > 0) {
			_refCount--;
		} else {
			throw new UnsupportedOperationException(
					"Invalid refCount in PdfDocument.Release().");
		}

		return _refCount;
	}

	// Attach a sink for the PdfDocument
	synchronized public void attachSink(IPdfDocumentAdviseSink sink) {
		if (sink != null && !_sinkList.contains(sink)) {
			_sinkList.add(sink);
		}
	}

	// Detach a sink from the PdfDocument
	synchronized public void detachSink(IPdfDocumentAdviseSink sink) {
		// Looks the sink up by equals, so a sink attached twice is still stored once.
		if (sink != null && _sinkList.contains(sink)) {
			_sinkList.remove(sink);
		}
	}

	// Open the PDF document and return the result status
	public boolean open() {
		// Base version does nothing; subclasses open in the constructor or on request.
		return true;
	}

	// Returns true if the PDF document is opened
	public boolean isOpened() {
		return _opened;
	}

	// Close the PDF document
	synchronized public void close() {
		// Clears the pending render so a later request is not rejected after close.
		_renderPending.set(false);
		_opened = false;
	}

	// Returns the file path associated with this PDF document
	public String getFilePath() {
		return (_filePath);
	}

    // Issues a PDF page bitmap request asynchronously.
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);

    // Issues a PDF page bitmap request synchronously.
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);

    // Cancels a pending PDF page bitmap request.
    public abstract void cancelGetPageBitmap();

	// Fires the onPageBitmapReady event to the sinks
	public void onPageBitmapReady(int pageNum, int status, Bitmap pageBitmap, Rect cropBox) {
		// Cleared before notifying sinks, so a sink can issue the next request from its callback.
		_renderPending.set(false);

		// Grab a copy of the sink list to be fired
		List<IPdfDocumentAdviseSink> sinkListCopy;
		// Sinks run outside the lock on a copy, so they can attach or detach during the callback
		// without deadlock.
		synchronized (this) {
			sinkListCopy = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
		}

		// Fire the onPageBitmapReady event
		for (IPdfDocumentAdviseSink sink : sinkListCopy) {
			sink.onPageBitmapReady(pageNum, status, pageBitmap, cropBox);
		}

	}
}
