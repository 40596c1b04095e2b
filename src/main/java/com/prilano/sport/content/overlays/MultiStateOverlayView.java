/*
 * Stacks one child view per state of a multi-state overlay and lets exactly one of them through
 * its visibility blocker, so at most one state is visible. State changes come from four sources:
 * bound actions, binding matches on the "state" property, swipe gestures and a self-reposting
 * slideshow task. They all go through showState, which stores the state's name, swaps blockers or
 * starts a crossfade, and publishes the name. The lifecycle delegate forwards every lifecycle call
 * to all state views. Leaving view, losing focus or exiting far ends a running slideshow and snaps
 * any crossfade to its end.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prilano.sport.analytics.overlays.ITrackableOverlay;
import com.prilano.sport.analytics.overlays.OverlayStartTracker;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.IScalableContent;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.overlays.binding.IBindableOverlayView;
import com.prilano.sport.content.overlays.binding.IOverlayActionTarget;
import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.ChangeStateOverlayAction;
import com.prilano.sport.foliomodel.IOverlayBinding;
import com.prilano.sport.foliomodel.MatchOverlayBinding;
import com.prilano.sport.foliomodel.MultiStateOverlay;
import com.prilano.sport.foliomodel.NextStateOverlayAction;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.OverlayAction;
import com.prilano.sport.foliomodel.PauseOverlayAction;
import com.prilano.sport.foliomodel.PlaySlideshowOverlayAction;
import com.prilano.sport.foliomodel.ResetOverlayAction;
import com.prilano.sport.foliomodel.StopOverlayAction;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.folioview.gesture.HasOnDoubleTapListener;
import com.prilano.sport.folioview.gesture.HasOnGestureListener;
import com.prilano.sport.folioview.gesture.OnGestureListener;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one state of a multi-state overlay at a time; the others stay blocked (this view is their
 * visibility blocker). State changes crossfade through a SlideshowAnimator when the transition has
 * a duration. The current state is kept in the data store and published as the "state" property,
 * so bound overlays can match it. Runs its actions on the main thread.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView, IOverlayActionTarget, IScalableContent,
        ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener {

    /**
     * The one property name this view publishes, and the only match attribute handleMatch reacts
     * to; other attributes are ignored.
     */
    private static final String STATE_PROPERTY = "state";
    /**
     * Converted to pixels in doScroll with the display density; at density 3.0 a swipe needs 120
     * px of travel along the axis.
     */
    private static final int SWIPE_DISTANCE_DP = 40;

    /**
     * Makes the tasks that play a slideshow.
     */
    public static class PlaySlideshowTaskFactory {
        /**
         * Returns a fresh, unstarted task bound to one action and one delegate; the caller stores
         * it in _slideshow and calls start().
         */
        PlaySlideshowTask create(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
            return new PlaySlideshowTask(view, action, delegate);
        }
    }

    /**
     * Moves to the next state every delayInMs. Past the last state in its direction it starts over,
     * loopCount times (for ever when negative); then it ends on the last state with stopAtEnd,
     * otherwise on the first. The delegate is done at the end and cancelled when the task is stopped.
     */
    static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final ExecutionDelegate _delegate;
        /**
         * Counts how often the task has wrapped past the end; compared with loopCount, so a
         * loopCount of 0 ends the slideshow at the first end reached.
         */
        private int _loops = 0;

        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
            _view = view;
            _action = action;
            _delegate = delegate;
        }

        void start() {
            // Each step waits delayInMs and run() calls start() again, so only one post of this
            // task is pending at a time.
            _view._threadUtils.postOnUiThread(this, _action.delayInMs, true);
        }

        void stop(boolean finished) {
            // Removing the pending post keeps a stopped task from stepping again; the delegate
            // then hears done or cancel exactly once.
            _view._threadUtils.removeUiThreadRunnable(this);
            if (finished) {
                _delegate.done();
            } else {
                _delegate.cancel();
            }
        }

        @Override
        public void run() {
            boolean forward = !_action.reverseDirection;
            // Example with states A, B, C, going forward, loopCount 1 and stopAtEnd false: A→B→C.
            // At C there is no neighbour, so the wrapped one (A) is shown and _loops becomes 1. B,
            // C follow. At C again the limit is reached, so A is shown and the slideshow ends as
            // done; with stopAtEnd it stays on C.
            StateView next = _view.neighbour(_view._currentState, forward, false);
            if (next == null) {
                next = _view.neighbour(_view._currentState, forward, true);
                if (_action.loopCount >= 0 && _loops >= _action.loopCount) {
                    if (!_action.stopAtEnd) {
                        _view.showState(next, _action.stateTransitionDurationInMs);
                    }
                    // Goes through endSlideshow, so _view._slideshow is cleared and stop(true)
                    // calls the delegate's done(); returning here keeps the task from reposting.
                    _view.endSlideshow(true);
                    return;
                }
                _loops++;
            }
            _view.showState(next, _action.stateTransitionDurationInMs);
            // Reposting after showing means the next step is delayInMs after this one, whatever
            // the transition duration.
            start();
        }
    }

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    /**
     * Filled in the iteration order of overlay.states.values(); that order is what "next",
     * "previous", swipes and slideshows follow.
     */
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    /**
     * Handed to every SlideshowAnimator this view creates.
     */
    private final Object _synchronizer = new Object();

    /**
     * Null means no state is shown, for example while hiddenUntilTriggered holds or after a reset
     * to such a state.
     */
    private StateView _currentState = null;
    private SlideshowAnimator _animator = null;
    /**
     * Remembered so that the completion handler and cancelAnimation can finish the same transition
     * the animator was started for.
     */
    private StateView _animatedFrom;
    private StateView _animatedTo;
    /**
     * Non-null exactly while a slideshow is running; endSlideshow clears it.
     */
    private PlaySlideshowTask _slideshow = null;
    /**
     * Per-gesture flags, reset in onDown. _swiping means this view has claimed the scroll. _swiped
     * means a state change already happened in this gesture, so only one change per gesture.
     */
    private boolean _swiping;
    private boolean _swiped;
    private int _swipeDistance;

    public MultiStateOverlayView(Article article,
                                 MultiStateOverlay overlay,
                                 IOverlayDataStore dataStore,
                                 Context context,
                                 Orientation orientation,
                                 OverlayFactory overlayFactory,
                                 ActivityLifecycleService activityLifecycleService,
                                 PlaySlideshowTaskFactory slideshowTaskFactory,
                                 SignalFactory signalFactory,
                                 ThreadUtils threadUtils,
                                 OverlayBindingActionService bindingService) {
        super(context);
        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _slideshowTaskFactory = slideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        for (MultiStateOverlay.State state : overlay.states.values()) {
            // Each state starts blocked by this view; showState or the crossfade is what lets the
            // chosen one through.
            StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
            _stateViews.add(stateView);
            addView(stateView);
        }

        // Every state hears the lifecycle, so the next one is loaded before it shows; only the
        // current one gets the focus.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, false, 0, null, activityLifecycleService, signalFactory) {
            @Override
            public void onInView() {
                // Compared before super.onInView() runs, so repeated onInView calls while already
                // in view neither track nor dispatch ENTERVIEW again.
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onInView();
                }
                if (entering) {
                    _tracker.trackView();
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                // A slideshow only runs while in view; moving to near ends it as cancelled.
                endSlideshow(false);
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onNear(distance, location);
                }
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFar(distance, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                endSlideshow(false);
                // Snaps any crossfade to its end so both states are reset before the children are
                // told they left.
                cancelAnimation();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                // Only the shown state becomes active; the others stay inactive while focused.
                if (_currentState != null) {
                    _currentState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Stopping the slideshow and crossfade first means the state that ends up current
                // is the one told NONE.
                endSlideshow(false);
                cancelAnimation();
                if (_currentState != null) {
                    _currentState.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
                _tracker.trackStop();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Always reports FULL.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // A stored String wins over the initial state, so a rebuilt view shows the state the last
        // one had. An unknown name yields null, meaning no state. This call must follow the
        // delegate's creation because showState reads _lifecycleDelegate. When the target is null
        // nothing is stored or published here, since _currentState is still null.
        Object storedState = dataStore.retrieveDataForOverlay(overlay);
        showState(storedState instanceof String ? stateView((String) storedState) : initialState(), 0);
    }

    private StateView initialState() {
        // Null, meaning no state shown, when the overlay is hidden until triggered or has no
        // default state.
        return _overlay.hiddenUntilTriggered || _overlay.defaultState == null ? null : stateView(_overlay.defaultState.id);
    }

    private StateView stateView(String name) {
        // Linear search by name; with duplicate names the first view wins. A null or unknown name
        // returns null.
        for (StateView stateView : _stateViews) {
            if (stateView.getName().equals(name)) {
                return stateView;
            }
        }
        return null;
    }

    /**
     * The state after (or before) the given one; from no state it is the first in that direction.
     * Past either end it wraps around only with wrap, else it is null.
     */
    private StateView neighbour(StateView from, boolean forward, boolean wrap) {
        int count = _stateViews.size();
        if (count == 0) {
            return null;
        }
        // A state not in the list, including null, counts as "no state", so the first state
        // (forward) or the last (backward) is returned.
        int index = _stateViews.indexOf(from);
        if (index < 0) {
            return _stateViews.get(forward ? 0 : count - 1);
        }
        int next = index + (forward ? 1 : -1);
        if (next < 0 || next >= count) {
            if (!wrap) {
                return null;
            }
            // Adding count before the modulo makes the backward wrap positive. With 3 states,
            // index 0 backward gives -1 → 2, and index 2 forward gives 3 → 0.
            next = (next + count) % count;
        }
        return _stateViews.get(next);
    }

    /**
     * Shows the target state, or none for null; a running transition is ended first.
     */
    private void showState(StateView target, int duration) {
        // Must run before _currentState and the animated fields change, so the previous crossfade
        // is finished for its own pair of states.
        cancelAnimation();
        StateView from = _currentState;
        if (target == from) {
            // Showing the current state again stores, animates and publishes nothing.
            return;
        }
        _currentState = target;
        // Stores the name, or null for no state, so the constructor of a later view can restore
        // it.
        _dataStore.storeDataForOverlay(_overlay, target == null ? null : target.getName());
        // Unfocused states get no activity callbacks; onFocus and endTransition cover them later.
        if (from != null && _lifecycleDelegate.isFocused()) {
            from.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        }
        // In the crossfade branch the blockers are not touched here; endTransition runs from the
        // completion handler or from cancelAnimation.
        if (duration > 0) {
            _animatedFrom = from;
            _animatedTo = target;
            _animator = new SlideshowAnimator(this, target, from, duration, _signalFactory, _synchronizer);
            _animator.setAnimationsCompleteHandler(_animationCompleteHandler);
            _animator.start();
        } else {
            if (target != null) {
                // Unblock the new state before blocking the old one.
                target.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            if (from != null) {
                from.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            endTransition(from, target);
        }
        // Published at once, even while a crossfade runs, so bound overlays react to the new state
        // without waiting for the animation.
        publishState();
    }

    private final Signal.Handler<StateView> _animationCompleteHandler = new Signal.Handler<StateView>() {
        @Override
        public void onDispatch(StateView fadedIn) {
            // Clearing the animator first keeps a later cancelAnimation from ending the same
            // transition a second time.
            _animator = null;
            // Uses the remembered pair rather than the dispatched argument, so both states are
            // reset.
            endTransition(_animatedFrom, _animatedTo);
        }
    };

    private void cancelAnimation() {
        if (_animator != null) {
            SlideshowAnimator animator = _animator;
            // The field is cleared before cancel(), so a re-entrant cancelAnimation finds nothing
            // to cancel.
            _animator = null;
            animator.cancel();
            endTransition(_animatedFrom, _animatedTo);
        }
    }

    private void endTransition(StateView from, StateView to) {
        // Both states are reset whatever the focus. Only when focused does the old state get NONE
        // and the new one BECOME_ACTIVE; either state may be null.
        boolean focused = _lifecycleDelegate.isFocused();
        if (from != null) {
            from.resetToInitialState();
            if (focused) {
                from.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
            }
        }
        if (to != null) {
            to.resetToInitialState();
            if (focused) {
                to.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
            }
        }
    }

    private void endSlideshow(boolean finished) {
        if (_slideshow != null) {
            // The field is cleared before stop(), so code run by the delegate's done() or cancel()
            // sees no slideshow and may start a new one.
            PlaySlideshowTask slideshow = _slideshow;
            _slideshow = null;
            slideshow.stop(finished);
        }
    }

    private void publishState() {
        PropertyChange change = new PropertyChange();
        change.view = this;
        change.name = STATE_PROPERTY;
        // Null when no state is shown; the binding service caches this value and matches it
        // against each binding's valueToMatch.
        change.value = _currentState == null ? null : _currentState.getName();
        _propertyChangeSignal.dispatch(change);
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        Event event = new Event();
        event.view = this;
        event.type = type;
        _eventSignal.dispatch(event);
    }

    /**
     * Dispatches a user event; it counts as handled when this overlay has a binding for it.
     */
    private boolean userEvent(OnEventOverlayBinding.Type type) {
        // With no state shown, taps are not consumed and no event is dispatched.
        if (_currentState == null) {
            return false;
        }
        boolean bound = false;
        for (IOverlayBinding binding : _overlay.bindings) {
            // The |= scans all bindings without stopping early. A single OnEvent binding of this
            // type on this overlay makes the event count as handled, whatever its target.
            bound |= binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == type;
        }
        if (bound) {
            _tracker.trackStart(false);
        }
        // Dispatched even when this overlay has no binding for it, because other overlays'
        // bindings may target this one.
        dispatchEvent(type);
        return bound;
    }

    // Actions

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventType) {
        // The work runs on the UI thread, since the action tasks are scheduled on the binding
        // service's background executor.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                performAction(action, delegate, eventType);
            }
        });
    }

    /**
     * Every path ends the delegate exactly once: with done or cancel here, or by handing it to the
     * slideshow task, which ends it when stopped.
     */
    private void performAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
        DpsLog.d(DpsLogCategory.MSO, "MSO %s executes %s", _overlay.id, action.getClass().getSimpleName());
        if (action instanceof PlaySlideshowOverlayAction) {
            PlaySlideshowOverlayAction play = (PlaySlideshowOverlayAction) action;
            // A toggle while playing stops the old slideshow (its delegate is cancelled) and
            // completes this action at once.
            if (play.toggle && _slideshow != null) {
                endSlideshow(false);
                delegate.done();
            } else if (_stateViews.isEmpty() || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                delegate.cancel();
            } else {
                // A running slideshow is ended as cancelled before a new one replaces it; a play
                // that is not a toggle restarts the slideshow.
                endSlideshow(false);
                // Counted as an automatic start when the triggering event is ENTERVIEW.
                _tracker.trackStart(eventType == OnEventOverlayBinding.Type.ENTERVIEW);
                if (_currentState == null) {
                    // From no state, the first state in the play direction is shown right away, so
                    // the first timed step moves to the one after it.
                    showState(neighbour(null, !play.reverseDirection, false), play.stateTransitionDurationInMs);
                }
                // The slideshow's delegate hears when it ends.
                _slideshow = _slideshowTaskFactory.create(this, play, delegate);
                _slideshow.start();
            }
            return;
        }

        if (action instanceof ChangeStateOverlayAction) {
            StateView target = stateView(((ChangeStateOverlayAction) action).state);
            if (target != null) {
                // Uses the overlay's own transition duration, not an action-specific one.
                showState(target, _overlay.stateTransitionDuration);
            } else {
                DpsLog.w(DpsLogCategory.MSO, "MSO %s has no state %s", _overlay.id, ((ChangeStateOverlayAction) action).state);
            }
        } else if (action instanceof NextStateOverlayAction) {
            NextStateOverlayAction next = (NextStateOverlayAction) action;
            // Wraps only when the overlay is circular and the action does not stop at the end. At
            // an end without wrapping nothing changes, but the action still completes.
            StateView target = neighbour(_currentState, next.isForwardDirection, _overlay.circularViewEnabled && !next.stopAtEnd);
            if (target != null) {
                showState(target, _overlay.stateTransitionDuration);
            }
        } else if (action instanceof ResetOverlayAction) {
            endSlideshow(false);
            // Instant, and may hide every state when the initial state is null.
            showState(initialState(), 0);
        } else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction) {
            // Stop and pause both end the slideshow as cancelled; a later play starts afresh from
            // the shown state.
            endSlideshow(false);
        }
        delegate.done();
    }

    // IBindableOverlayView

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    /**
     * Also publishes the current state, so overlays registered before this one match it.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        for (StateView stateView : _stateViews) {
            stateView.registerChildrenForBinding(bindingService);
        }
        publishState();
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (StateView stateView : _stateViews) {
            stateView.unregisterChildrenForBinding(bindingService);
        }
    }

    /**
     * A match that sets the "state" shows the state named by its result.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding match, final boolean added) {
        if (STATE_PROPERTY.equals(match.attributeToSet)) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A match selects valueToSetIfMatch, a non-match valueToSetIfNoMatch; a null
                    // or unknown name leaves the state unchanged.
                    StateView target = stateView(added ? match.valueToSetIfMatch : match.valueToSetIfNoMatch);
                    if (target != null) {
                        showState(target, _overlay.stateTransitionDuration);
                    }
                }
            });
        }
    }

    // Gestures: taps are events for the bindings, a swipe along the swipe axis changes the state.

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Resets the per-gesture flags. The gesture is claimed only while a state is shown.
            _swiping = false;
            _swiped = false;
            _swipeDistance = 0;
            return _currentState != null;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Consumed only when this overlay has a CLICK binding, so unbound taps pass to outer
            // handlers.
            return userEvent(OnEventOverlayBinding.Type.CLICK);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return userEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
        }

        /**
         * Takes the scroll along the swipe axis once a state lies that way, and keeps it for the
         * rest of the gesture.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE || _currentState == null) {
                return null;
            }
            // Only the component along the swipe axis counts; a horizontal swipe ignores vertical
            // movement when deciding.
            int distance = isHorizontalSwipe() ? delta.x : delta.y;
            if (!_swiping) {
                // The scroll is claimed only when a state lies that way. For example, on the first
                // of three states without circular view, a swipe backwards returns null and the
                // outer scroll keeps it.
                if (distance == 0 || neighbour(_currentState, isForwardSwipe(distance), _overlay.circularViewEnabled) == null) {
                    return null;
                }
                _swiping = true;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = delta;
            // Only the axis component is consumed, leaving the cross-axis movement to whoever
            // handles it.
            descriptor.consumed = isHorizontalSwipe() ? new Vector2D(delta.x, 0) : new Vector2D(0, delta.y);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D totalOffset, ScrollDescriptor scrollDescriptor) {
            _swipeDistance += isHorizontalSwipe() ? delta.x : delta.y;
            // Accumulated across scroll calls. Once the threshold changes the state, _swiped
            // blocks further changes until the next onDown.
            if (!_swiped && Math.abs(_swipeDistance) >= SWIPE_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                swipe(_swipeDistance);
            }
            return null;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling finishes a claimed swipe that never reached the distance threshold.
            if (_swiping && !_swiped) {
                // A fling's velocity points the other way from a scroll's distance.
                swipe(-Math.round(isHorizontalSwipe() ? velocityX : velocityY));
            }
            return _swiping;
        }
    };

    private boolean isHorizontalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    /**
     * Swiping towards the start of the axis (left or up) moves forward, unless reversed.
     */
    private boolean isForwardSwipe(int distance) {
        boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        // With HORIZONTAL_REVERSE, a delta.x of 50 gives (true != true) = false, so the swipe goes
        // backward.
        return (distance > 0) != reverse;
    }

    private void swipe(int distance) {
        StateView target = neighbour(_currentState, isForwardSwipe(distance), _overlay.circularViewEnabled);
        // A zero distance, for example a fling whose velocity rounds to 0, changes nothing and
        // leaves _swiped false.
        if (target != null && distance != 0) {
            _swiped = true;
            _tracker.trackStart(false);
            showState(target, _overlay.stateTransitionDuration);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // Layout: every state view covers this view.

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (StateView stateView : _stateViews) {
            stateView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // getDefaultSize(0, spec) takes the spec size for AT_MOST and EXACTLY and 0 for
        // UNSPECIFIED; the children's sizes do not affect this view's size.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (StateView stateView : _stateViews) {
            // All states sit at the origin on top of each other, so a crossfade blends views in
            // the same place.
            stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
        }
    }

    @Override
    public void setScalingFactor(float baseScale, float newScale, Rect rect, boolean force) {
        for (StateView stateView : _stateViews) {
            stateView.setScalingFactor(baseScale, newScale, rect, force);
            // A state lays its content out at the scaled size, which the article's scroll view scales again.
            stateView.setPivotX(0);
            stateView.setPivotY(0);
            stateView.setScaleX(1 / newScale);
            stateView.setScaleY(1 / newScale);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect rect, boolean force) {
        for (StateView stateView : _stateViews) {
            stateView.setViewportWhenScaled(rect, force);
        }
    }

    // IOverlayView

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean applied = false;
        for (StateView stateView : _stateViews) {
            // The call comes before the ||, so every state gets setLayerType; the result is true
            // if any state applied it.
            applied = stateView.setLayerType(layerType) || applied;
        }
        return applied;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        int memory = 0;
        for (StateView stateView : _stateViews) {
            // The sum over all states, since every state view stays loaded, not only the shown
            // one.
            memory += stateView.getMemoryEstimate(state);
        }
        return memory;
    }

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }
}
