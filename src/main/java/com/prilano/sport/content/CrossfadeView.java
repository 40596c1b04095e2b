/*
 * Stacks a required foreground content view over an optional background and an optional viewport
 * view, forwards lifecycle calls to them, and fades the foreground in when its blocker is lifted.
 * Ready signals from the children feed updateReadyState. Foreground readiness adds or removes a
 * visibility blocker, and removing it starts the fade, while foreground visibility changes toggle
 * a blocker on the background. The fade must run on the UI thread: requests from other threads are
 * posted, or are deferred through _needsCrossfadeOnAttach until onAttachedToWindow if the view has
 * no handler yet. Scaling calls go to every child, and the viewport child gets a rect translated
 * into this view's coordinates.
 */
package com.prilano.sport.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.prilano.sport.MainApplication;
import com.prilano.sport.content.delegates.ContentLifecycleDelegate;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.UiUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Implements OnImmediateScreenChangeListener only to reveal the background early; screen exit is
 * ignored.
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * Set by the application graph injection at the start of the constructor, before any fade
     * logic uses it to tell the UI thread from other threads.
     */
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Fans every lifecycle event out to the children before running its own base handling.
     */
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Registered on the foreground's ready signal, and kept in a field for the life of the view.
     */
    private final Signal.Handler<IContent> _foregroundReadyHandler;
    /**
     * Stays null when there is no background view.
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;

    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;

    /**
     * True when a fade was requested off the UI thread while the view had no handler;
     * onAttachedToWindow consumes it. The object also serves as the lock that keeps the handler
     * check and the flag update together.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from a fade request until the fade finishes or is canceled; crossfadeToForegroundView
     * checks it, so a cancel that lands between posting and running stops the fade.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

    /**
     * Last accepted scale, starting at 1; setScalingFactor skips calls that repeat it unless
     * forced.
     */
    private float _viewportViewScale = 1f;
    /**
     * Scratch rects reused under the instance lock: this one holds this view's bounds in parent
     * coordinates, the next receives the rect passed to the viewport child.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);

    /**
     * Fade length in milliseconds for the AlphaAnimation; zero or less means the foreground
     * appears without animation.
     */
    private final int _crossfadeDuration;

    /**
     * One shared instance, posted to the UI thread when a fade is requested from another thread
     * while the view is attached.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeToForegroundView();
        }
    };

    /**
     * The injection runs first so _threadUtils is set before anything else. Children are added
     * background, then foreground, then viewport, so each later one draws over the earlier ones. A
     * null foreground throws IllegalArgumentException.
     */
    public CrossfadeView(final Context context, LoadPriority.ContentType contentType, final IContent backgroundView, final IContent foregroundView, final IContent viewportView, SignalFactory signalFactory, int crossfadeDuration) {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }
        // The viewport is optional, but if present it must be IScalableContent because the scaling
        // methods cast it.
        if (viewportView != null
                && !(viewportView instanceof IScalableContent) // check that it's scalable
                ) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }
        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDuration;

        // Each event goes to the background (if any), then the foreground, then the viewport (if
        // any), and only then to the base class, so the children change state first.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }
                super.onInView();
            }

            @Override
            public void onNear(int lastPosition, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(lastPosition, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onNear(lastPosition, windowLocation);
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(lastPosition, windowLocation);
                }
                super.onNear(lastPosition, windowLocation);
            }

            @Override
            public void onFar(int lastPosition, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(lastPosition, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onFar(lastPosition, windowLocation);
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(lastPosition, windowLocation);
                }
                // Recomputes readiness from the children's new states before the base class reacts
                // to the far event.
                updateReadyState();
                super.onFar(lastPosition, windowLocation);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }
                // Readiness returns to NONE here even if children still report a higher state; the
                // next onFar or ready signal recomputes it.
                setReadyState(IContentLifecycle.ReadyState.NONE); // Reset ready state on outside
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(IContentLifecycle.ReadyState.NONE); // Reset ready state on exit far
                super.onExitFar();
            }

            // The blocker goes to the viewport and the foreground only, never the background; the
            // result is the foreground's, and the viewport's return value is dropped.
            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            @Override
            public boolean removeVisibilityBlocker(Object blocker) {
                if(_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }
                final boolean removedBlocker;
                // A true result from the foreground starts the fade; the viewport's result plays
                // no part.
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker)) {
                    removedBlocker = true;

                    // Crossfade to the foreground for smooth transition
                    postCrossfadeToForegroundView();
                } else {
                    removedBlocker = false;
                }
                return removedBlocker;
            }
        };

        // While the foreground is not FULL ready, any pending fade is canceled and this view is
        // added as a blocker. Once it is FULL, the blocker is removed, which starts the fade
        // through the overridden removeVisibilityBlocker above.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent ready) {
                if (ready.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        if (_backgroundView != null) {
            // Added first so the background draws underneath the foreground.
            addView(_backgroundView.getView(), LayoutParams.MATCH_PARENT);

            // Background readiness can only lift this view from NONE to PARTIAL; see
            // updateReadyState.
            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent ready) {
                    updateReadyState();
                }
            };
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            // INVISIBLE removes the background's blocker so the background can show. VISIBLE adds
            // it back unless a fade is in progress, in which case onAnimationEnd adds it once the
            // foreground is opaque. Any other value, such as GONE, is ignored.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                @Override
                public void onDispatch(Integer visibility) {
                    switch (visibility) {
                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                        case View.VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                    }
                }
            };
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
        } else {
            // The final field must be assigned on both branches, so it is set to null when there
            // is no background.
            _foregroundChangingVisibilityHandler = null;
        }
        addView(_foregroundView.getView(), LayoutParams.MATCH_PARENT);

        if(_viewportView != null) {
            addView(_viewportView.getView(), LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Only a background that listens for screen changes is told, and only while the foreground is
     * not FULL ready.
     */
    @Override
    public void onImmediateScreenEnter() {
        // Reveal the background view only if the foreground view is not ready
        if (_backgroundView instanceof OnImmediateScreenChangeListener) {
            if (_foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit() { /* Do nothing */ }

    /**
     * FULL and PARTIAL copy straight from the foreground. For NONE, the result is PARTIAL when a
     * background exists and is not NONE, and NONE otherwise; for example, foreground NONE with
     * background FULL gives PARTIAL. Viewport readiness is never consulted.
     */
    private void updateReadyState() {
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL); // If the foreground is partially ready, the crossfade view should be as well
                break;
            case NONE:
                if(_backgroundView != null
                        && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) { // Background is ready (or partially ready, so use that)
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL); // If the background is ready or partially ready, we are partially ready
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }
    }

    /**
     * Marks the fade as started before choosing how to run it, so a cancel issued later sees it.
     * On the UI thread it runs at once. Elsewhere, under the lock, it posts _crossfadeRunnable
     * when the view has a handler, or sets the deferred flag for onAttachedToWindow.
     */
    private void postCrossfadeToForegroundView() {
        _crossfadeToForegroundInitiated.set(true);
        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                } else {
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0L, true);
                }
            }
        }
    }

    /**
     * Does nothing if the fade was canceled after it was requested. With a positive duration, it
     * animates the foreground's alpha from 0 to 1. When the animation ends, the background gets a
     * blocker, since the foreground now covers it, and the flag clears. With zero or less it only
     * clears the flag. Calling it off the UI thread throws RuntimeException.
     */
    private void crossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            if (_crossfadeToForegroundInitiated.get()) { // Only if the crossfade has not been canceled
                if (_crossfadeDuration > 0) {
                    // Animation
                    final AlphaAnimation crossfadeToForegroundAnimation = new AlphaAnimation(0f, 1f);
                    crossfadeToForegroundAnimation.setDuration(_crossfadeDuration);
                    // Without fill-after the view would drop back to its untransformed state when
                    // the animation ends.
                    crossfadeToForegroundAnimation.setFillAfter(true); // Keep the animation after it's done
                    crossfadeToForegroundAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { /* Do nothing */ }

                        @Override
                        public void onAnimationRepeat(Animation animation) { /* Do nothing */ }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (_backgroundView != null) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            _crossfadeToForegroundInitiated.set(false);
                        }
                    });
                    // setAnimation alone does not start the animation; giving it the current time
                    // as its start makes it run from the next draw.
                    crossfadeToForegroundAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                    _foregroundView.getView().setAnimation(crossfadeToForegroundAnimation);
                    // End Animation
                } else {
                    // No animation, just toggle variables accordingly
                    _crossfadeToForegroundInitiated.set(false);
                }
            }
        } else {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
    }

    /**
     * On the UI thread it cancels at once. Elsewhere, under the lock, an unattached view has its
     * deferred flag cleared so onAttachedToWindow will not fade, while an attached view gets the
     * cancel posted with View.post.
     */
    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            CrossfadeView.this.cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    /**
     * getAndSet clears the flag and reports whether a fade was in progress, so the animation is
     * cleared only then; a crossfade runnable posted earlier will then find the flag false and do
     * nothing. Calling it off the UI thread throws RuntimeException.
     */
    private void cancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            // Cancel Animation
            if (_crossfadeToForegroundInitiated.getAndSet(false)) {
                _foregroundView.getView().clearAnimation();
            }
        } else {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
    }

    // If the crossfade was attempted before onAttachedToWindow, this is the second half of doing it
    @Override
    protected void onAttachedToWindow() {
        // The flag is read and cleared atomically under the same lock the posting methods use, so
        // a deferred request is taken only once. At this point the view has a handler, so
        // postCrossfadeToForegroundView runs or posts the fade rather than deferring it again.
        super.onAttachedToWindow();
        synchronized (_needsCrossfadeOnAttach) {
            if (_needsCrossfadeOnAttach.getAndSet(false)) {
                if (_crossfadeDuration >= 0) {
                    postCrossfadeToForegroundView();
                }
            }
        }
    }

    /**
     * Ignores the requested layer type and always reports false.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /*
     * IScalableContent method: passes the scale on to the child views and the viewport rect to the viewport view.
     */
    @Override
    public void setScalingFactor(float baseScale, float scale, final Rect rect, boolean force) {
        synchronized (this) {
            if (force || scale != _viewportViewScale) {
                if (scale > 0) {
                    _viewportViewScale = scale;

                    if (_backgroundView != null) {
                        ((IScalableContent) _backgroundView).setScalingFactor(baseScale, scale, null, force);
                    }
                    ((IScalableContent) _foregroundView).setScalingFactor(baseScale, scale, null, force);
                    if (_viewportView != null) {
                        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, rect, _viewportRect);
                        ((IScalableContent) _viewportView).setScalingFactor(baseScale, scale, _viewportRect, force);
                    }
                    // Re-layout follows because the children's scaled state changed.
                    requestLayout();
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect rect, boolean force) {
        synchronized (this) {
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, rect, _viewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, force);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Sums the children's estimates for the given state and adds nothing of its own; for example,
     * foreground 4 and background 2 give 6.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        int totalMemory = _foregroundView.getMemoryEstimate(state);
        if(_backgroundView != null) {
            totalMemory += _backgroundView.getMemoryEstimate(state);
        }
        if (_viewportView != null) {
            totalMemory += _viewportView.getMemoryEstimate(state);
        }
        return totalMemory;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();
        final int height = getHeight();

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, width, height);
            }
        }
    }

}
