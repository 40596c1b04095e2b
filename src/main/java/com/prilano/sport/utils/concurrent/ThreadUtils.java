/*
 * Helpers for moving work onto Android's main thread through one static Handler bound to the main
 * Looper, plus a factory for named worker threads.
 */
package com.prilano.sport.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
    /**
     * Each factory has its own counter, so name "Pool" yields threads Pool-Thread-0, Pool-Thread-1
     * and so on.
     */
    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {

            private int count = 0;

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                thread.setName(name + "-Thread-" + (count++));
                return thread;
            }
        };
    }

    private final static Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
    }

    public boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public void runOnUiThread(Runnable r) {
        // On the main thread the runnable runs before this call returns; from any other thread it
        // is queued.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            r.run();
        } else {
            _uiHandler.post(r);
        }
    }

    public void postOnUiThread(Runnable r, long postDelay, boolean replace) {

        // With replace, earlier pending posts of this runnable through the handler are dropped, so
        // it runs once.
        if (replace)
            _uiHandler.removeCallbacks(r);

        if (postDelay > 0) {
            _uiHandler.postDelayed(r, postDelay);
        } else {
            _uiHandler.post(r);
        }
    }

    public void post(View view, Runnable r) {
        view.post(r);
    }

    public void removeUiThreadRunnable(Runnable r) {
        // Only removes posts made through this handler, not through View.post.
        _uiHandler.removeCallbacks(r);
    }
}
