/*
 * Wraps the Adobe reader engine as a PdfLibrary. The constructor loads the native library, and
 * only if that works does it start the app layer and create a viewer, held in a static field
 * shared by all instances. Documents are reused per file path through the inherited map. Each
 * document handed out gets a reference added. Worker posting and cache trimming go through the
 * viewer and do nothing when it was never created.
 */
package com.prilano.sport.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

// Holder for Adobe's PDF library
public class TetraPdfLibrary extends PdfLibrary {
    private static ARViewer _arViewer = null;
    
    public TetraPdfLibrary(Context appContext) {
        super(appContext);
        // The result is stored in the inherited flag. Document creation checks this flag before
        // touching the engine.
        _initialized = JNIInitializer.ensureInit(appContext.getApplicationInfo().dataDir + "/lib/" + "libAdobeReader.so");
        if (_initialized) {
            ARApp.init(_appContext);
            _arViewer = new ARViewer(_appContext, this);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    @Override
    public synchronized PdfDocument newPdfDocument(String filePath) {
        // Test params are valid.
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }
        
        // Test that library is initialized.
        if (!_initialized) {
            // An uninitialized library returns null instead of throwing, so callers must check the
            // result.
            return null;
        }
        
        ARApp.getBitmapPool().onNewPDFDocument();
        
        // Check if PdfDocument already exists.
        PdfDocument pdfDoc = _pdfDocMap.get(filePath);
        if (pdfDoc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDoc = new TetraPdfDocument(this, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }
        
        // Runs on every call, including repeat requests for a path already in the map. For
        // example, two callers opening the same path raise one document's count twice.
        pdfDoc.AddRef();
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnable) {
        if (_arViewer != null) {
            // Without a viewer the runnable is silently dropped and never runs.
            _arViewer.postToWorkerThread(runnable);
        }
    }

    @Override
    public synchronized void releaseResources() {
        super.releaseResources();
        
        trimCache(null);
        ARApp.getBitmapPool().releaseResource();
    }

    public synchronized void trimCache(ARDocViewManager activeDocViewManager) {
        if (_arViewer != null) {
            _arViewer.trimCache(activeDocViewManager);
        }
    }
    
}
