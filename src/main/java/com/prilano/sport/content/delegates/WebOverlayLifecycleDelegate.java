/*
 * Drives a web overlay's content as it moves relative to the window and as auto-start fires. With
 * auto-start on and a zero delay, content loads as soon as the overlay is near or in view.
 * Otherwise the overlay is marked FULL ready on entering view, and content loads when the
 * superclass triggers onAutoStart. Leaving view hides the soft keyboard, and leaving the nearby
 * range unloads the content. Loads and unloads are posted to the view, and any pending one is
 * cancelled first.
 */
package com.prilano.sport.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.prilano.sport.content.overlays.OverlayLifecycleDelegate;
import com.prilano.sport.content.overlays.web.WebOverlayView;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate
{
    private final WebOverlayView _webOverlayView;
    /**
     * Kept here because the subclass logic below branches on the same flag and delay that are also
     * handed to the superclass.
     */
    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.unloadContent();
        }
    };

    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelaySeconds, Executor targetedExecutor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
    {
        super(webOverlayView, shouldAutoStart, autoStartDelaySeconds, targetedExecutor, activityLifecycleService, signalFactory);
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelaySeconds;
        _shouldAutoStart = shouldAutoStart;
    }

    @Override
    public void onAutoStart()
    {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");
        if (_shouldAutoStart)
        {
            // Records the start before loading; with auto-start off, this callback does nothing
            // beyond the superclass behaviour.
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart()
    {
        // Requires IN_VIEW and focus. The overlay's own view may be the single blocker, but any
        // other blocker, or a second one, prevents auto-start.
        return _state == LifecycleState.IN_VIEW && _isFocused && (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
        // With a nonzero delay or auto-start off, content is reported ready at once and loading
        // waits for onAutoStart; with a zero delay, it loads immediately.
        if (!_shouldAutoStart || _autoStartDelay != 0)
        {
            setReadyState(ReadyState.FULL);
        }
        else
        {
            loadContent();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        // The previous state is captured before the superclass overwrites it, so the code can tell
        // when the overlay has just moved out of view.
        LifecycleState lastState = _state;
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
        // Only a previous IN_VIEW ranks above NEAR: the keyboard is hidden and focus cleared when
        // leaving view, not when arriving from FAR.
        if (lastState.ordinal() > LifecycleState.NEAR.ordinal())
        {
            final InputMethodManager inputMethodManager = (InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
            _webOverlayView.clearFocus();
        }
        if (_shouldAutoStart && _autoStartDelay == 0)
        {
            loadContent();
        }
    }

    @Override
    public void onOutside()
    {
        LifecycleState lastState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
        // Unloads only if the content was FAR, NEAR or IN_VIEW; arriving from EXIT_FAR or OUTSIDE
        // posts no unload.
        if (lastState.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            unloadContent();
        }
        resetAutoStart();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
        unloadContent();
        resetAutoStart();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");
        // Content stays loaded and flagged for reload only when it is still close and set to load
        // without delay; in every other case it is unloaded.
        if ((_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) && _shouldAutoStart && _autoStartDelay == 0)
        {
            _webOverlayView.forceNextReload();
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
     * Cancels any pending load or unload before posting under the lock, so a quick load and then
     * unload leaves only the unload to run.
     */
    private void postExclusively(Runnable runnable)
    {
        synchronized (_loadContentLock)
        {
            removeSupercededCallbacks();
            _webOverlayView.post(runnable);
        }
    }

    private void removeSupercededCallbacks()
    {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }
}
