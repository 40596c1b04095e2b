/*
 * Drives an overlay's auto-start and its registration with the binding action service as content
 * moves through the states of ContentLifecycleDelegate. onInView, onNear and onFar register the
 * overlay before calling the superclass. onExitFar unregisters it and detaches the activity-paused
 * handler. Auto-start fires only when the overlay is in view, focused and unblocked, through a
 * DelayedStarter that runs inline or on the executor. Near, far, exit, a paused FolioActivity or a
 * manual start cancel a pending starter, and unfocusing discards it.
 */
package com.prilano.sport.content.overlays;

import android.app.Activity;

import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.content.delegates.ContentLifecycleDelegate;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.model.Article;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
    private boolean                     _autoStart;
    private int                         _autoStartDelay;
    private OverlayBindingActionService _bindingService;
    /**
     * Non-null from the moment an auto-start is scheduled until it is canceled before starting or
     * reset. While it is set, autoStart schedules nothing new, so a starter that already fired
     * blocks further auto-starts until resetAutoStart clears it.
     */
    private DelayedStarter              _starter;
    private Executor                    _executor;

    private final ActivityLifecycleService _activityLifecycleService;
    private final Signal.Handler<Activity> _activityPausedHandler;

    public OverlayLifecycleDelegate(IOverlayView                   content,
                                    OverlayBindingActionService    bindingService,
                                    boolean                        autoStart,
                                    int                            autoStartDelay,
                                    Executor                       executor,
                                    ActivityLifecycleService       activityLifecycleService,
                                    SignalFactory                  signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;

        // Without a lifecycle service no pause handler exists, so pausing the activity does not
        // cancel a pending start.
        if (activityLifecycleService != null) {
            _activityLifecycleService = activityLifecycleService;

            _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity activity) {
                    if (activity instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };

            activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        } else {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    public OverlayLifecycleDelegate(IOverlayView                   content,
			                        boolean                        autoStart,
			                        int                            autoStartDelay,
			                        Executor                       executor,
			                        ActivityLifecycleService       activityLifecycleService,
			                        SignalFactory                  signalFactory) {
		this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
	}


    public OverlayLifecycleDelegate(IOverlayView                   content,
            OverlayBindingActionService    bindingService,
            SignalFactory                  signalFactory) {
		// This form never auto-starts, because autoStart is false and there is no executor or
		// lifecycle service.
		this(content, bindingService, false, 0, null, null, signalFactory);
	}

    @Override
    public void onInView() {
        // autoStart runs after the superclass call because canAutoStart checks for the IN_VIEW
        // state.
        registerWithBindingService();

        super.onInView();

        autoStart();
    }

    public void onAutoStart() {
        // To be overridden in derived classes
    }

    public void manuallyStart() {
        // Only cancels a pending auto-start and never calls onAutoStart itself. Outside IN_VIEW it
        // logs an error and does nothing.
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                     _content.getClass().getSimpleName(), _state);
            return;
        }

        cancelAutoStart();
    }

    @Override
    public void onNear(int depthZone, WindowLocation windowLocation) {
        registerWithBindingService();

        super.onNear(depthZone, windowLocation);

        cancelAutoStart();
    }

    @Override
    public void onFar(int depthZone, WindowLocation windowLocation) {
        registerWithBindingService();

        super.onFar(depthZone, windowLocation);

        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();

        cancelAutoStart();

        // The paused handler is added only in the constructor, so after this removal the delegate
        // no longer reacts to activity pauses, even if it comes back into view.
        unregisterWithBindingService();

        if (_activityLifecycleService != null) {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();

        autoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();

        // Unlike cancelAutoStart, this drops the starter even if it already ran, so the next focus
        // can auto-start again.
        resetAutoStart();
    }


    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean wasRemoved = super.removeVisibilityBlocker(blocker);

        // Removing the last blocker can make canAutoStart true, so a start is retried here.
        autoStart();

        return wasRemoved;
    }

    protected boolean canAutoStart() {
        // DelayedStarter rechecks the state and focus when it runs, but not the blockers.
        return (_state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty()) ;
    }

    private void autoStart() {
        // Auto-start?
        if (_autoStart && _starter == null && canAutoStart()) {
            // Start now?
            if (_autoStartDelay <= 0) {
                // Even with no delay a starter is created, so _starter records the start. Without
                // an executor the starter runs inline, and onAutoStart is called before autoStart
                // returns.
                _starter = new DelayedStarter(0);

                // Use the executor if we have one
                if (_executor != null) {
                    _executor.execute(_starter);
                } else {
                    _starter.run();
                }
            } else {
                // Start delayed
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }

    protected void resetAutoStart() {
        // Cancel any outstanding starter
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        if (_starter != null) {
            // The starter is kept when cancel reports that onAutoStart already ran, so autoStart
            // cannot fire it again until resetAutoStart.
            if (_starter.cancel()) {
                _starter = null;
            }
        }
    }

    private void registerWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView)_content).getArticle();
            Overlay overlay = ((IOverlayView)_content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    /**
     * run and cancel both synchronize on the starter, and wait releases its monitor during the
     * delay. That lets cancel get in, set the flag and notifyAll so run wakes early and skips
     * onAutoStart. With a delay of 500, a cancel at 200 wakes run at 200, run sees the flag and
     * returns, and cancel returns true. A cancel that arrives while onAutoStart runs blocks until
     * run finishes, then returns false.
     */
    private class DelayedStarter implements Runnable {
        private int     _delay;
        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        public synchronized void run() {
            if (_delay > 0) {
                try {
                    wait(_delay);
                } catch (InterruptedException e) {
                    // Interrupted: continue as if the delay had elapsed
                }
            }
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        public synchronized boolean cancel() {
            _canceled = true;

            notifyAll();

            return !_hasStarted;
        }
    }
}
