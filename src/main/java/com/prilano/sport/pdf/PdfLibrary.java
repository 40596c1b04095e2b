package com.prilano.sport.pdf;

import android.content.Context;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents the interface for creating PdfDocument objects.
 */
public abstract class PdfLibrary {

	/**
	 * State is static, so it is shared by all library instances; each constructor replaces the
	 * context and document map.
	 */
	protected static boolean _initialized = false;
	protected static Context _appContext = null;
	
	// Currently displayed PDF
	protected static PdfDocument _currentPdf = null;
	
	// Map for existing PdfDocument objects
	protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

	// Constructor, takes the current application context
	public PdfLibrary(Context context) {

		// Fails fast; a null context would otherwise break later use.
		if (context == null) {
			throw new NullPointerException("context was null");
		}

		_appContext = context;
		_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
	}

	// Creates a PdfDocument from a given file path if such doesn't already exist
	abstract public PdfDocument newPdfDocument(String filePath);

	//  Releases a PDF document and notifies the Library that a specific document is no longer in use
	synchronized public void releasePdfDocument(PdfDocument pdfDocument) {

		if (_initialized && pdfDocument != null) {

			// At zero references the document is closed and dropped from the cache, so the next
			// newPdfDocument for that path builds a new one.
			if (pdfDocument.Release() == 0) {

				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDocument.getFilePath());
				pdfDocument.close();
				_pdfDocMap.remove(pdfDocument.getFilePath());
			}
		}
	}

	// Notifies the PDF library that a bitmap is about to be requested for a specific document
	synchronized public void onGetPageBitmap(PdfDocument pdfDocument){
		
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDocument.getFilePath());
        
		// Gives up the previous current document's reference before taking one on the new one;
		// re-selecting the same document keeps its count balanced.
		releasePdfDocument(_currentPdf);
		
		_currentPdf = pdfDocument;
		_currentPdf.AddRef();
    }
	
	// Release resources managed by the PDF Library
	synchronized public void releaseResources() {

		if (_initialized) {
			
			// The current-document reference is dropped first, so any map entries left after it
			// count as leaks.
			releasePdfDocument(_currentPdf);
			_currentPdf = null;
			
			// Release all PDFs that remain allocated
			if (!_pdfDocMap.isEmpty()) {
				
				DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
				
				// Closes leaked documents directly regardless of their reference counts.
				for (Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet()) {
			        PdfDocument pdfDocument = entry.getValue();
			        pdfDocument.close();
			    }
				
				_pdfDocMap.clear();
			}
		}
	}

	/*
	 *  Post a runnable object to the worker thread associated with this Pdf Lib.
	 */
	abstract public void postToWorkerThread(Runnable event);    

	public PdfDocument getCurrentPdf() {
		return _currentPdf;
	}
}
