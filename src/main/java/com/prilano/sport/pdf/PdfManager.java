package com.prilano.sport.pdf;

import com.prilano.sport.MainApplication;
import com.prilano.sport.utils.PdfUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
 * Owner of the PDF Library 
 */
@Singleton
public class PdfManager {

    // Singleton instance (need one for the Tetra PDF SDK and one for the MuPDF SDK))
    private static class TetraPdfLibraryHolder {
        /**
         * The holder idiom delays building each library until it is first used; the JVM makes that
         * initialization thread-safe.
         */
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }

    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

	@Inject
	BackgroundExecutor _backgroundExecutor;

	/**
	 * Runs during construction, before field injection, so the executor passed here is still null.
	 */
	PrioritizedTaskScheduler<Integer> _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);

	@Inject
	public PdfManager() {
	}

    // Get the singleton PDF Library instance
    public PdfLibrary getPdfLibrary() {
        // The flag is read on every call, so switching it hands callers the other library.
        return (PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance);
    }
}
