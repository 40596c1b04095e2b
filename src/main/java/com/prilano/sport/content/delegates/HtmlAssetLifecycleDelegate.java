/*
 * Loads and unloads an HTML asset view as its content moves relative to the window. The view loads
 * when near or in view and unloads when outside or exited. On losing focus it either marks the
 * view for a forced reload or unloads it, depending on how close the content still is. Every load
 * or unload is posted to the view, and any request still pending is cancelled first.
 */
package com.prilano.sport.content.delegates;

import com.prilano.sport.content.HtmlAssetView;
import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate
{
    private final HtmlAssetView _htmlAssetView;
    /**
     * Guards the cancel-then-post pair so two threads cannot interleave and leave both a load and
     * an unload queued.
     */
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _htmlAssetView.unloadContent();
        }
    };

    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
    }

    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        loadContent();
    }

    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        loadContent();
    }

    @Override
    public void onOutside()
    {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        unloadContent();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // By enum order, FAR, NEAR and IN_VIEW rank above OUTSIDE: content that is still close is
        // kept and flagged to reload next time, while OUTSIDE or EXIT_FAR content is unloaded.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            _htmlAssetView.forceNextReload();
        }
        else
        {
            unloadContent();
        }
    }


    private void loadContent()
    {
        postExclusively(_loadRunnable);
    }

    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }

    /**
     * Only the newest request survives. If onNear posts a load and onOutside follows before it
     * runs, the load is removed and only the unload executes.
     */
    private void postExclusively(Runnable runnable)
    {
        synchronized (_loadContentLock)
        {
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);
        }
    }

    /**
     * Both runnables are removed whichever one is about to be posted, and repeated loads also
     * collapse into a single pending one.
     */
    private void removeSupercededCallbacks()
    {
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }
}
