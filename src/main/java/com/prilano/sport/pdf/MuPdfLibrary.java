/*
 * Creates MuPdfDocument objects, one per file path, and owns the worker thread that runs posted
 * tasks such as document teardown. The constructor blocks until that thread reports it is ready,
 * so its handler exists before any post, unless the wait is interrupted.
 */
package com.prilano.sport.pdf;

import android.content.Context;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary {

    @Inject
    static BitmapPool _bitmapPool; // static injection

    private static MuPdfWorkerThread _workerThread = null;

    public MuPdfLibrary(Context context) {
        super(context);

        _initialized = true;

        // Start the worker thread
        final Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();

        // Wait till the worker thread is ready
        synchronized (readySignal) {
            try {
                // The loop handles a notify that arrives before wait, and spurious wakeups; an
                // interrupt ends the wait early.
                while (!_workerThread.isReady()) {
                    readySignal.wait();
                }
            } catch (InterruptedException ignored) {}
        }
    }

    @Override
    synchronized public MuPdfDocument newPdfDocument(String filePath) {
        if ((filePath == null) || (filePath.isEmpty())) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // Reuses the document cached for this path. Each call, whether new or reused, adds one
        // reference that releasePdfDocument must balance.
        MuPdfDocument pdfDocument = (MuPdfDocument) _pdfDocMap.get(filePath); // attempt to get an existing PdfDocument

        if (pdfDocument == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            // _bitmapPool is set by static injection, which must happen before the first document
            // is created.
            pdfDocument = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDocument);
        }

        pdfDocument.AddRef();

        return pdfDocument;
    }

    @Override
    public void postToWorkerThread(Runnable event) {
        _workerThread.post(event);
    }
}
