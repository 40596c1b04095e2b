// Stand-in for the native PDF reader engine's viewer: a worker thread for posted work, no cache to trim.
// Never built while JNIInitializer.ensureInit answers false.
package com.adobe.reader;

import android.content.Context;

import com.prilano.sport.pdf.TetraPdfLibrary;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ARViewer {

    private final ExecutorService _worker = Executors.newSingleThreadExecutor(ThreadUtils.getNamedThreadFactory("ARViewer"));

    public ARViewer(Context context, TetraPdfLibrary library) {
    }

    public void postToWorkerThread(Runnable runnable) {
        _worker.execute(runnable);
    }

    public void trimCache(ARDocViewManager activeDocViewManager) {
    }
}
