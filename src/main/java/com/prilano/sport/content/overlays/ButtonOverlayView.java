/*
 * An image button overlay that shows one bitmap in its normal state and another while pressed,
 * picking portrait or landscape assets once at construction. A lifecycle delegate drives loading.
 * Near and in-view transitions start async rendering of each present asset. Far, outside and
 * exit-far transitions cancel those renders, release the bitmaps and clear the drawable. When
 * every present asset has a bitmap, a StateListDrawable is built on the UI thread, or when the
 * view is next attached. Touches reach the button only through a gesture listener that sets the
 * pressed state, tracks start and stop, and dispatches a CLICK event; the pressed state is also
 * saved to and restored from a data store and can be set by match bindings.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.prilano.sport.analytics.overlays.ITrackableOverlay;
import com.prilano.sport.analytics.overlays.OverlayStartTracker;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.AbstractRenderer;
import com.prilano.sport.content.IContent;
import com.prilano.sport.content.RendererFactory;
import com.prilano.sport.content.delegates.ContentLifecycleDelegate;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.overlays.binding.IBindableOverlayView;
import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.ButtonOverlay;
import com.prilano.sport.foliomodel.MatchOverlayBinding;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.folioview.gesture.HasOnDoubleTapListener;
import com.prilano.sport.folioview.gesture.HasOnGestureListener;
import com.prilano.sport.folioview.gesture.OnGestureListener;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton
        implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent,
        IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {
    /**
     * Built by initializeGestureDetector and handed out as both the gesture listener and the
     * double-tap listener, since onTouchEvent ignores touches.
     */
    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Pressed state captured at onDown; scroll, double tap and pinch restore it, and it gates
     * tracking so a button already pressed at touch-down records no new start/stop pair.
     */
    private boolean _isPressedBeforeOnDown = false;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;

    /**
     * Each state has its own renderer, future and bitmap; a non-null future means a render was
     * already started, which stops loadAssets from starting a second one.
     */
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;

    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;

    /**
     * Set when both bitmaps arrive while the view has no handler; onAttachedToWindow consumes it
     * once with compareAndSet.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

    private final RendererFactory _rendererFactory;
    private final OverlayBindingActionService _bindingService;
    private final SignalFactory _signalFactory;
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;

    private final Article _article;
    private final ButtonOverlay _overlay;
    private ContentLifecycleDelegate _lifecycleDelegate;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding; such buttons stay pressed after the finger
     * lifts so the match result decides the state.
     */
    private final boolean _hasMatchBinding;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    /**
     * Mirror of the pressed state kept by the setPressed override, read by onWindowFocusChanged to
     * undo the reset done by the superclass.
     */
    private boolean _pressed;
    /**
     * True once the current gesture has been consumed (long press, scroll, double tap, pinch or a
     * CLICK already sent), which stops onUp from dispatching CLICK.
     */
    private boolean _gestureHandled;
    /**
     * Fixed at construction and reported only for the IN_VIEW state by getMemoryEstimate.
     */
    private final int _memoryEstimate;

    ButtonOverlayView(final Article article,
                      ButtonOverlay overlay,
                      final IOverlayDataStore store,
                      Context context,
                      Orientation orientation,
                      OverlayBindingActionService bindingService,
                      RendererFactory factory,
                      final SignalFactory signalFactory,
                      final ThreadUtils threadUtils,
                      BitmapUtils bitmapUtils) {
        super(context);

        _bindingService = bindingService;
        _rendererFactory = factory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        // The content description is set only when the overlay provides one; otherwise the view
        // keeps its default.
        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Null bindings count as having no match binding.
        _hasMatchBinding = null != _overlay.bindings
                && Iterables.any(
                    _overlay.bindings,
                    Predicates.instanceOf(MatchOverlayBinding.class));

        // Transparent background, FIT_XY scaling and zero padding make the state bitmaps fill the
        // button bounds exactly.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setScaleType(ScaleType.FIT_XY);
        this.setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Any orientation other than LANDSCAPE, including null, uses the portrait assets.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        // Renderers exist only for non-null assets; a missing asset leaves its renderer, future
        // and bitmap null for the view's whole life.
        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        restoreFromDataStore(store);

        // Listen to lifecycle changes so we can start/stop loading bitmaps
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int viewportPageIndex, WindowLocation windowLocation) {
                super.onNear(viewportPageIndex, windowLocation);
                // Loading starts at NEAR so the bitmaps can be ready before the page is visible;
                // repeated calls do not restart renders already started.
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
                // A view is tracked on every transition into view, not just the first.
                _tracker.trackView();
            }

            @Override
            public void onFar(int viewportPageIndex, WindowLocation windowLocation) {
                // Assets are released before the delegate's own handling of the transition runs.
                unloadAssets();
                super.onFar(viewportPageIndex, windowLocation);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // The pressed state is saved only on exit-far, keyed by the overlay, so the
                // constructor of a later view for the same overlay can restore it.
                storeIntoDataStore(store);
                super.onExitFar();
            }
        };

        restoreFromDataStore(store);

        // Sum of the per-asset bitmap estimates; a null asset adds 0, so a button with only a
        // normal asset reports that asset's estimate alone.
        _memoryEstimate = (_upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height))
                + (_downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height));
    }

    private void initializeGestureDetector() {
        // Listen to gestures to update the overlay state and trigger events
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // The prior state must be read before setPressed(true) overwrites it.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                // Only track overlay start event when the button is not pressed already
                if (!_isPressedBeforeOnDown) {
                    // Start is tracked only when the press begins here, matching the stop tracked
                    // in onUp.
                    _tracker.trackStart(Boolean.FALSE);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // A long press suppresses the click on the following 'up' event
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent motionEvent) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                // Match-bound buttons keep the pressed look after lift; their state is then set by
                // handleMatch.
                if (!_hasMatchBinding) setPressed(false);
                if (!_gestureHandled) {
                    // CLICK is sent at most once per gesture, and only if nothing consumed the
                    // gesture first.
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                // Only track overlay stop event when the button was not pressed before the 'down' event
                if (!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                // Same rule as onUp: only buttons without a match binding drop the pressed look on
                // tap-up.
                if (!_hasMatchBinding) setPressed(false);
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D delta) {
                // A scroll cancels the press: the pre-touch state comes back and no CLICK follows
                // on up.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                // A double tap also restores the pre-touch state and suppresses the CLICK.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    // ScaleGestureDetector.OnScaleGestureListener methods...

    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // A pinch is handled like a scroll; returning false declines the scale gesture.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        return false;
    }

    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    /**
     * If every present bitmap is already held, only the ready state is raised to FULL; with both
     * assets null this happens at once and no drawable is ever set.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded())
        {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                // Priority is reapplied on every call, even when a render for this state is
                // already in flight.
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) _upStateFuture = startRendering(_upStateRenderer);
            }
            if (_downStateRenderer != null)
            {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) _downStateFuture = startRendering(_downStateRenderer);
            }
        }
    }

    /**
     * The callback matches the result to a state by renderer identity and builds the drawable once
     * both states are in.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap result) {
                // If we are below the near state, there's no need to update the drawable
                // and as such, we can release the bitmap.
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {result.release();return;}

                if (renderer == _downStateRenderer) {
                    _downStateBitmap = result;
                } else if (renderer == _upStateRenderer) {
                    _upStateBitmap = result;
                }

                // The drawable waits for all present bitmaps, so the first one set already holds
                // both states.
                if (allBitmapsAreLoaded()) {
                    // Our state list drawable is set on the UI thread
                    if (getHandler() != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateDrawable();
                            }
                        });
                    } else {
                        _updateDrawableOnAttach.set(true);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // We cancel the rendering if the LifecycleState transitions below NEAR or
                // when the future is explicitly canceled elsewhere. So no report for that.
                if (!(t instanceof CancellationException)) {
                    // Cancellation is the expected result of unloadAssets and is not logged; any
                    // other failure leaves that state's bitmap null and the ready state unchanged.
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If our button state bitmaps finished loading before the view was attached,
        // the drawable is set now, on the UI thread.
        if (_updateDrawableOnAttach.compareAndSet(true, false)) updateDrawable();
    }

    /**
     * An absent asset counts as loaded; for example, with no down asset only the up bitmap is
     * needed.
     */
    private boolean allBitmapsAreLoaded() {
        return (_downStateAsset == null || _downStateBitmap != null) &&
                (_upStateAsset == null || _upStateBitmap != null);
    }

    /**
     * Builds a fresh selector from whichever bitmaps are held; it runs on the UI thread, either
     * posted or from onAttachedToWindow.
     */
    private void updateDrawable() {
        StateListDrawable selector = new StateListDrawable();

        if (_downStateBitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(
                    getContext().getResources(),
                    _downStateBitmap.getBitmap());
            // The pressed entry must be added before the empty state set, because
            // StateListDrawable uses the first matching entry and an empty set matches every
            // state.
            selector.addState(new int[]{android.R.attr.state_pressed}, bitmapDrawable);
        }
        if (_upStateBitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(
                    getContext().getResources(),
                    _upStateBitmap.getBitmap());
            selector.addState(new int[]{}, bitmapDrawable);
        }
        setImageDrawable(selector);
        // FULL is reported only after the drawable is in place.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /** Touches are handled through the gesture listener, so we just return false
     * which hands the events off to the view beneath us.
     * @param motionEvent motion event
     * @return event has been handled?
     */
    @Override public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * The drawable is cleared first so the view stops drawing bitmaps that are about to be
     * released.
     */
    private void unloadAssets() {
        setImageDrawable(null);

        if (_downStateFuture != null)  {_downStateFuture.cancel(true); _downStateFuture = null;}
        if (_downStateRenderer != null) _downStateRenderer.cancel();
        // Nulling futures and bitmaps lets the next loadAssets start fresh renders.
        if (_downStateBitmap != null) {_downStateBitmap.release(); _downStateBitmap = null;}

        if (_upStateFuture != null) {_upStateFuture.cancel(true); _upStateFuture = null;}
        if (_upStateRenderer != null) _upStateRenderer.cancel();
        if (_upStateBitmap != null) {_upStateBitmap.release(); _upStateBitmap = null;}

        // Ready state drops to NONE whenever assets are unloaded.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    // IOverlayView..

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch(state) {
            // Memory is counted only while in view; every other lifecycle state reports 0.
            case IN_VIEW: return _memoryEstimate;
            default: return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    public Article getArticle() {
        return _article;
    }

    // These overlays show a state drawable that depends on the 'pressed' state of the button. So we
    // save/initialize from that state

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        // The pressed state is stored as a Boolean, the only type restoreFromDataStore accepts.
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object overlayData = dataStore.retrieveDataForOverlay(getData());
        // Missing or non-Boolean data leaves the current pressed state unchanged.
        if (overlayData instanceof Boolean)
        {
            setPressed((Boolean) overlayData);
        }
    }

    // Set the pressed state (determines which bitmap we show) with the specified value
    // from a match interaction.
    public void handleMatch(MatchOverlayBinding binding, boolean match) {
        // Only the "selected" attribute is applied; other match bindings leave the button
        // unchanged.
        if (binding.attributeToSet.equals("selected")) {
            // Match results may arrive off the main thread, so the change goes through
            // postSetPressed.
            postSetPressed(match);
        }
    }

    // IBindableOverlayView...

    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    public void registerChildrenForBinding(OverlayBindingActionService childBindingService) {
        // This button has no children to register for events
    }

    public void unregisterChildrenForBinding(OverlayBindingActionService childBindingService) {
        // ... and no children to unregister
    }

    /**
     * Wraps the event type with this view as its source and sends it on the event signal.
     */
    private void dispatchEvent(OnEventOverlayBinding.Type eventType)
    {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = eventType;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    // Restores the pressed state, which a window focus change would otherwise reset.
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The state is read before the superclass call because that call can reset the pressed
        // state.
        boolean wasPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        setPressed(wasPressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Every pressed change, from gestures, matches, the data store or focus handling, updates
        // the mirror field here.
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressedForRunnable) {
        // On the main thread the state is set at once; otherwise it is posted to run there.
        if (_threadUtils.isMainThread()) {
            setPressed(pressedForRunnable);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressedForRunnable);
                }
            });
        }
    }
}
