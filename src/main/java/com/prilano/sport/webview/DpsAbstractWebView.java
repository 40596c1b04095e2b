/*
 * A WebView base class that decides, gesture by gesture, whether touches go to the page or to a
 * shared central gesture detector, and runs a load/unload cycle. onTouchEvent accepts events only
 * after onPageFinished and while interaction is enabled. It resets per-gesture state on each DOWN
 * and, on ICS_MR1, caches events until setDownReturned reports an answer. It then hands every
 * event to routeEvent, which dispatches on _gestureTarget. loadContent and unloadContent toggle
 * _hasLoaded and subscribe or unsubscribe the pause/resume handlers. Several methods call
 * _lifecycleDelegate, which starts null, so a subclass has to assign it before they run.
 */
package com.prilano.sport.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.prilano.sport.MainApplication;
import com.prilano.sport.content.IContent;
import com.prilano.sport.content.IScalableContent;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.folioview.gesture.FolioViewGestureDetector;
import com.prilano.sport.folioview.gesture.FolioViewGestureListener;
import com.prilano.sport.folioview.gesture.HasOnDoubleTapListener;
import com.prilano.sport.folioview.gesture.HasOnGestureListener;
import com.prilano.sport.folioview.gesture.OnGestureListener;
import com.prilano.sport.folioview.gesture.VisibilityOverrider;
import com.prilano.sport.jsapi.JsApiMediator;
import com.prilano.sport.jsapi.ReadingApiMediator;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.UriUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.web.DpsWebChromeClient;
import com.prilano.sport.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Both gesture-listener interfaces are served by the same _localGestureListener object, and
 * getView returns the web view itself.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    /**
     * Receives events while the target is CENTRAL. Its DPS-handling-pointer flag is set on DOWN
     * and cleared on UP or CANCEL by onTouchEvent.
     */
    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;

    @Inject
    protected FolioViewGestureListener _centralGestureListener;

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    protected NetworkUtils _networkUtils;

    /**
     * Package-private rather than protected; it is read in initViews, so it must already be
     * injected when the constructor calls initViews.
     */
    @Inject
    WebViewUtils _webViewUtils;

    /**
     * Created only at the end of the constructor, so it is still null while initViews runs.
     */
    protected DpsWebViewGestureListener _localGestureListener = null;

    /**
     * Starts null; loadContent, unloadContent, makeVisible and onCreateInputConnection all call
     * it, so it must be assigned first.
     */
    protected IContentLifecycle _lifecycleDelegate = null;

    /**
     * Read only when a load cycle starts, where it turns on overview mode and the wide viewport.
     */
    protected boolean _scaleContentToFit = true;

    /**
     * When true, a starting load makes the background transparent and switches to a software layer
     * on ICS_MR1 or on KitKat and later. On KitKat and later, the end of loadContent restores the
     * layer type captured at entry.
     */
    protected boolean _useTransparentBackground = false;

    protected boolean _userInteractionEnabled = true;

    /**
     * Base address for loadContent; the pending named anchor, if any, is set as its fragment.
     */
    protected Uri _uri = null;

    /**
     * A one-shot fragment: loadContent takes it with getAndSet(null), so an anchor applies to a
     * single load only.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<>(null);

    /**
     * Set only after loadUrl has been issued for a resolvable URI; forceNextReload and
     * unloadContent clear it.
     */
    protected boolean _hasLoaded = false;

    /**
     * Set by onPageFinished and cleared by unloadContent; until it is true, onTouchEvent refuses
     * every event.
     */
    protected boolean _loadCompleted = false;

    protected final ActivityLifecycleService _activityLifecycleService;

    public DpsAbstractWebView(Context context, String singleContentInstanceId, ActivityLifecycleService activityLifecycleService) {
        super(context);

        MainApplication application = (MainApplication) context.getApplicationContext();
        // Injection must come before initViews, which calls _webViewUtils.
        application.getApplicationGraph().inject(this);

        _activityLifecycleService = activityLifecycleService;

        initViews(singleContentInstanceId);

        _localGestureListener = new DpsWebViewGestureListener(this);
    }

    //////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    //////////////////////////////////////////////////////////////

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        /*
         * On KitKat and later, toggle the hardware acceleration for the web view
         * when the keyboard is accepting text while the content is in view.
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {

            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null && mgr.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
                // Setting a software layer and then a hardware layer rebuilds the view's layer.
                // The result is always hardware, whatever the type was before. This happens only
                // while the IME accepts text and the content is IN_VIEW.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Returns true for every event it accepts, whichever target then handles it. It returns false
     * when interaction is disabled, when the page has not finished loading, or for a DOWN that
     * arrives while the central detector still holds a pointer.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        /*
         * Simulate a scroll notification on every touch event.
         */
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Passing equal old and new positions reports the current scroll position without any
            // movement, on every touch above ICS_MR1.
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }

        if (_userInteractionEnabled && _loadCompleted) {

            final int action = event.getActionMasked();

            /*
             * Sometimes we may get a DOWN before an up, as another pointer is still down. In this case, disregard.
             */
            if (_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN) {
                // Under Android's touch dispatch, a view that returns false for a DOWN receives no
                // more events of that gesture.
                return false;
            }

            /*
             * A second pointer always sends the gesture to the webview.
             */
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger fixes the target to WEBVIEW for the rest of the gesture; only
                // the next DOWN resets it to UNKNOWN.
                setGestureTarget(GestureTarget.WEBVIEW);

                /*
                 * On ICS, cancel and resend the latest down event to the webview.
                 */
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // Cancelling and then resending the stored DOWN makes the WebView restart its
                    // gesture tracking now that it owns the gesture.
                    MotionEvent cancel = MotionEvent.obtain(getLatestDownEvent());
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    super.onTouchEvent(getLatestDownEvent());
                }

            }

            /*
             * Build up information about this web view's actual on-screen location, so that calculations can take place
             * between on-screen touch locations (i.e., MotionEvent getRawX/Y) vs. the on-screen location of the web view.
             */
            final int viewLocation[] = new int[2];
            getLocationOnScreen(viewLocation);

            /*
             * First off, reset WebView state.
             */
            if (action == MotionEvent.ACTION_DOWN) {
                // Every new gesture starts from a clean state: stored DOWN copy, target UNKNOWN,
                // empty cache, and the view's current screen x as the horizontal reference.
                _centralGestureDetector.setDpsHandlingPointer(true);
                resetGestureState(event, viewLocation);
            }

            else if (action == MotionEvent.ACTION_UP) {
                _centralGestureDetector.setDpsHandlingPointer(false);
                // A copy is stored because the passed event belongs to the caller. A consumer
                // takes it through retrieveLatestUpEventForConsumption, or the next DOWN recycles
                // it.
                setLatestUpEvent(MotionEvent.obtain(event));

            }

            else if (action == MotionEvent.ACTION_CANCEL) {
                _centralGestureDetector.setDpsHandlingPointer(false);
            }

            /*
             * On ICS, while the target is unknown, figure out whether the event should go to the webview or to
             * FolioViewer.
             */
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getGestureTarget() == GestureTarget.UNKNOWN) {

                // The check runs before the count is increased. DOWN resets the count to 0 and is
                // cached as 1, then 2, 3 and 4 follow. The fifth event that arrives while still
                // UNKNOWN and unanswered sees 4 > 3 and forces a decision.
                if (_numUnansweredEvents > 3) {

                    DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");

                    /*
                     * Compare the first and the last cached points to see whether the webview can scroll that way.
                     */
                    final int dY = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());
                    final int dX = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());

                    // If the page can still scroll in the swipe's direction it keeps the gesture;
                    // otherwise the gesture goes to central.
                    if (canWebViewScroll(dX, dY)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }

                    else {
                        // Central gets every cached event replayed. Then a CANCEL built from the
                        // stored DOWN goes to the WebView's own handler so it drops the gesture.
                        setGestureTarget(GestureTarget.CENTRAL);

                        for (final MotionEvent e : _motionEventCache) {

                            DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, e.getRawX(), e.getRawY());
                            _centralGestureDetector.onTouchEvent(e);
                        }

                        if (null != getLatestDownEvent()) {
                            final MotionEvent cancelEvent = MotionEvent.obtain(getLatestDownEvent());
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            consumeTouchEvent(cancelEvent);
                        }

                    }
                }

                else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // An UP while the target is unknown schedules a replay to central in 100 ms.
                    // setDownReturned removes this callback, and the runnable checks _downReturned
                    // again before it replays.
                    postDelayed(_replayToCentral, 100);
                }

                /*
                 * Cache the events that JS hasn't answered yet.
                 */
                if (!_downReturned) {
                    // Copies are cached until the DOWN is answered through setDownReturned. This
                    // also runs after a forced decision on the same event.
                    ++_numUnansweredEvents;
                    _motionEventCache.add(MotionEvent.obtain(event));
                }
            }

            // Raw screen coordinates, exposed through getLatestX and getLatestY.
            _latestX = event.getRawX();
            _latestY = event.getRawY();

            DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);
            // Routing happens last, after the target may have been changed above for this same
            // event.
            routeEvent(event);

            return true;
        }

        // Reached when interaction is disabled or before onPageFinished, so a page that never
        // finishes loading never receives touches here.
        DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
        return false;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * This interface overload accepts only software or hardware. Any other value, including none,
     * leaves the layer unchanged and returns false.
     */
    @Override
    public boolean setLayerType(int layerType) {

        /*
         * Note that this node does not support VIEW_LAYER_TYPE_NONE
         */
        if (layerType == View.LAYER_TYPE_SOFTWARE || layerType == View.LAYER_TYPE_HARDWARE) {
            super.setLayerType(layerType, null);
            return true;
        }

        return false;
    }

    /**
     * Always 0, whatever the state.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    @Override
    public boolean actingVisible() {
        return true;
    }

    /**
     * Acts only on ICS_MR1 and only when the scale really changes, using an exact float
     * comparison. It never turns the hardware layer back on.
     */
    @Override
    public void setScalingFactor(float oldScale, float newScale, Rect scrollZone, boolean shouldAnimate) {

        /*
         * On ICS, switch off hardware acceleration when the webview is scaled.
         */
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Float.compare(oldScale, newScale) != 0) {

            if (getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    /**
     * Not synchronized.
     *
     * @return Either A) the latest down event or B) null if the latest down event has been used before
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        // Hands the stored DOWN to the caller and clears it, so a second call returns null until
        // the next DOWN. Once retrieved, the event is no longer recycled by resetGestureState.
        final MotionEvent latestDownEvent = getLatestDownEvent();
        setLatestDownEvent(null);
        return latestDownEvent;
    }

    /**
     * Not synchronized.
     *
     * @return Either A) the latest up event or B) null if the latest up event has been used before
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        // Same take-once rule for the stored UP; it is cleared here, so the next DOWN does not
        // recycle it.
        final MotionEvent latestUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        return latestUpEvent;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Any pending replay to central is removed whether the flag is set to true or false.
     */
    public void setDownReturned(boolean downReturned) {
        _downReturned = downReturned;
        removeCallbacks(_replayToCentral);
    }

    /**
     * Goes straight to the WebView's own touch handling, bypassing routing and the
     * load/interaction checks.
     */
    public void consumeTouchEvent(MotionEvent e) {
        if (null != e) {
            super.onTouchEvent(e);
        }
        else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True only when the view has scrolled past its origin; a negative scroll also gives false.
     */
    public boolean isOffsetX() {
        return getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget gestureTarget) {
        _gestureTarget = gestureTarget;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    /*
     * Public getters for the protected scroll computations.
     */

    public int getVerticalScrollExtent() {
        // These wrappers expose View's protected scroll metrics; canWebViewScroll uses the
        // horizontal and vertical ones.
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return computeHorizontalScrollRange();
    }

    //////////////////////////////////////////////////////////////
    // PUBLIC INTERACE LIFECYCLE METHODS
    //////////////////////////////////////////////////////////////

    /**
     * Loads the webview. A webview will only load once. Subsequent calls to loadContent will no-op and return false, unless unloadContent or forceNextReload is called, in which case the webview is reset to work for another cycle.
     *
     * @return True if a load cycle was started.
     */
    public boolean loadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        /*
         * Remember the current layer type so it can be restored on KitKat and later.
         */
        final int layerType = this.getLayerType();
        
        // These zoom settings are applied on every call, even when no load cycle starts.
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        boolean loadStarted = false;

        // The whole block runs only when no load is recorded. Repeated calls after a successful
        // load only make the view visible again and set the ready state.
        if (!_hasLoaded) {

            if (_scaleContentToFit) {
                getSettings().setLoadWithOverviewMode(true);
                getSettings().setUseWideViewPort(true);
            }

            if (_useTransparentBackground) {

                setBackgroundColor(Color.TRANSPARENT);

                // Only ICS_MR1 and KitKat and later get a software layer here; API levels between
                // them keep their current layer.
                if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == android.os.Build.VERSION.SDK_INT) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            // If the URI does not resolve, nothing is loaded and _hasLoaded stays false, yet this
            // call still returns true and subscribes the handlers.
            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {

                final Uri.Builder uriBuilder = _uri.buildUpon();
                // The pending anchor becomes the fragment and is cleared, so a later load without
                // a new anchor does not reuse it.
                final String fragment = _namedAnchor.getAndSet(null);
                uriBuilder.encodedFragment(fragment);

                String uriString = uriBuilder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uriString);
                loadUrl(uriString);

                _hasLoaded = true;
            }

            // Subscribes the pause/resume handlers; unloadContent removes them again.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

            loadStarted = true;
        }

        // Removes this view's visibility blocker and reports the current scroll position on every
        // call.
        makeVisible();

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        /*
         * On KitKat and later, restore the original layer type.
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Restores the layer type captured at entry. For example, a hardware view with a
            // transparent background is software only during the load setup and ends up hardware
            // again.
            setLayerType(layerType, null);
        }

        return loadStarted;
    }

    /**
     * Marks the webview as not loaded, so that the next call to loadContent loads it again.
     */
    public void forceNextReload() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // Only clears the flag; the current page and the pause/resume subscriptions stay in place.
        _hasLoaded = false;
    }

    /**
     * Unloads the webview. Load it again with subsequent calls to loadContent.
     */
    public void unloadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        // The blocker is added before the page is blanked, so the content stays hidden;
        // makeVisible removes it on the next load.
        _lifecycleDelegate.addVisibilityBlocker(this);

        // Blank out the content
        loadUrl("about:blank");

        // Clearing both flags makes onTouchEvent refuse touches until the next onPageFinished.
        _hasLoaded = false;
        _loadCompleted = false;

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
    }

    public void onPageFinished() {
        // Sets the flag that onTouchEvent requires before it handles any touch.
        _loadCompleted = true;
    }

    //////////////////////////////////////////////////////////////
    // HELPER METHODS
    //////////////////////////////////////////////////////////////

    void makeVisible() {

        // This view is both the blocker that unloadContent adds and the one removed here.
        _lifecycleDelegate.removeVisibilityBlocker(this);

        /*
         * Fire off a scroll event for the current position.
         */
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    //////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    //////////////////////////////////////////////////////////////

    //@formatter:off
    @SuppressLint("NewApi")
    void initViews(String singleContentInstanceId) {

        _webViewUtils.applyViewerConfig(this);

        // Allow file URLs to access content from any origin
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            // Applied only on JELLY_BEAN and later.
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // The bridge object gets this view, wrapped in JavascriptEventToViewerGesture, and the
        // single-content instance id.
        addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), singleContentInstanceId), "_adobedps_native_overlay");
        setWebViewClient(new DpsWebViewClient());
        setWebChromeClient(new DpsWebChromeClient());
    }
    //@formatter:on

    private void setLatestDownEvent(MotionEvent latestDownEvent) {
        // Plain assignment with no recycling; resetGestureState recycles the previous DOWN itself.
        _latestDownEvent = latestDownEvent;
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent latestUpEvent) {
        _latestUpEvent = latestUpEvent;
    }

    /**
     * Only a CENTRAL target is inspected here. UNKNOWN and WEBVIEW both go straight to the
     * WebView's own handling, so the page sees events while the target is undecided.
     */
    private void routeEvent(MotionEvent ev) {

        if (_gestureTarget == GestureTarget.CENTRAL) {

            final int action = ev.getActionMasked();

            if (action == MotionEvent.ACTION_MOVE) {

                // On each MOVE, the view's own current screen x is compared with its x at the
                // previous MOVE; when the two are equal, the direction is left as it was.
                getLocationOnScreen(_viewLocation);
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                }
                else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }            

                // Left motion that carries the view from right of its starting x to at or left of
                // it. Example: start 0, previous 30, now -5. The gesture then moves to the WebView
                // if the page still has room to scroll.
                if (_gestureMotionState.direction == Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos && _viewLocation[0] <= _gestureMotionState.offsetXPos) {
    
                    /*
                     * We've scrolled to > the left boundary and it is left motion.
                     */
                    if (willWebViewScroll(_gestureMotionState)) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }
    
                else if (_gestureMotionState.direction == Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos && _viewLocation[0] >= _gestureMotionState.offsetXPos) {
    
                    /*
                     * We've scrolled to > the right boundary and it is right motion.
                     */
                    if (willWebViewScroll(_gestureMotionState)) {
                        // Mirror case for right motion, such as start 0, previous -30, now 2. The
                        // gesture moves to the WebView only if it is scrolled away from its left
                        // edge.
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }

                // Updated on every MOVE, even when the target has just changed.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // Checked again because the MOVE handling above may have switched the target; the
            // switching event itself then goes to the WebView.
            if (_gestureTarget == GestureTarget.CENTRAL) {

                sendToCentral(ev);

                // UP and CANCEL go to central and also to the WebView, so its own tracking of the
                // gesture ends too.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(ev);
                }
            }
            else {
                super.onTouchEvent(ev);
            }
        }
        else {
            super.onTouchEvent(ev);
        }
    }

    private void sendToCentral(MotionEvent ev) {

        // The central detector receives screen coordinates; setLocation rewrites this event object
        // in place, not a copy.
        ev.setLocation(ev.getRawX(), ev.getRawY());
        _centralGestureDetector.onTouchEvent(ev);
    }

    /**
     * The larger component of the swipe picks the axis, and the page's scroll room on that axis
     * gives the answer. Example: dX = 10 and dY = 5 give a slope of 0.5, so the horizontal axis is
     * tested. dX = dY = 0 keeps the slope at 1, takes the horizontal branch, logs an error and
     * returns false.
     */
    private boolean canWebViewScroll(int dX, int dY) {

        // Based on the slope of (dY/dX) compare it to 1.
        // If the slope is <= 1, then take the x axis for further test
        // If the slope is > 1, then take the y axis for further test
        float slope = 1;
        if (dX != 0) {
            slope = Math.abs(((float) dY) / dX);
        }
        else {
            if (dY != 0) {
                slope = Float.MAX_VALUE;
            }
        }
        if (slope <= 1) {
            final int hScrollOffset = getHorizontalScrollOffset();

            // A negative dX means the finger moved right, which can only be followed if the page
            // is scrolled away from its left edge.
            if (dX < 0) {

                if (hScrollOffset > 0) {

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
                    return true;
                }
            }
            else if (dX > 0) {

                final int extent = getHorizontalScrollExtent();
                final int range = getHorizontalScrollRange();
                // Room left on the right. Example: range 2000, extent 800 and offset 1200 give 0,
                // so the page cannot scroll further and the answer is false.
                int availableX = range - (extent + hScrollOffset);

                // check distance from right edge, not worried about bouncing on the left edge.
                if (availableX > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", availableX);
                    return true;
                }
            }
            else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
            }
        }
        else {
            final int vScrollOffset = getVerticalScrollOffset();

            if (dY < 0) {

                if (vScrollOffset > 0) {

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
                    return true;
                }
            }
            else if (dY > 0) {

                final int extent = getVerticalScrollExtent();
                final int range = getVerticalScrollRange();
                // Room left at the bottom, computed the same way as availableX above.
                int availableY = range - (extent + vScrollOffset);

                // check distance from bottom edge, not worried about bouncing on the top edge.
                if (availableY > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
                    return true;
                }
            }
            else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
            }
        }

        return false;
    }

    private void resetGestureState(MotionEvent event, int[] viewLocation) {

        /*
         * Recycle the previous up and down events.
         */
        MotionEvent oldUpEvent = getLatestUpEvent();
        // The old UP is detached before it is recycled, so no recycled event stays reachable.
        setLatestUpEvent(null);
        if (null != oldUpEvent) {
            oldUpEvent.recycle();
        }

        final MotionEvent oldDownEvent = getLatestDownEvent();
        // The new DOWN copy is stored before the old one is recycled.
        setLatestDownEvent(MotionEvent.obtain(event));
        if (null != oldDownEvent) {
            oldDownEvent.recycle();
        }

        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        // A new gesture starts with the target UNKNOWN, no answer from JS, a zero counter and an
        // empty cache.
        _hasSentDownToWebView = false;

        setGestureTarget(GestureTarget.UNKNOWN);

        _downReturned = false;
        _numUnansweredEvents = 0;
        _motionEventCache.clear();

        // Records the view's current screen x as both the reference and the previous position, and
        // clears the direction.
        _gestureMotionState.reset();
    }

    /**
     * Either mediator is registered under the same interface name; enabled chooses
     * ReadingApiMediator, otherwise JsApiMediator.
     */
    protected void setReadingApiEnabled(boolean enabled) {
        if (enabled) {
            addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        }
        else {
            addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

    /**
     * Uses the view width as the extent and scrollX as the offset. LEFT is true unless the page is
     * at its right edge, RIGHT is true unless scrollX is 0, and NONE is always false. Example:
     * range 1600, width 800 and scrollX 800 give false for LEFT.
     */
    private boolean willWebViewScroll(GestureMotionState state) {
        boolean scroll = false;

        final int range = computeHorizontalScrollRange();
        final int extent = getWidth();
        final int offset = getScrollX();

        if (state.direction == Direction.LEFT) {
            scroll = (extent + offset) != range;
        }
        else if (state.direction == Direction.RIGHT) {
            scroll = offset != 0;
        }

        return scroll;
    }

    /** the raw horizontal position of the latest touch event. */
    private float _latestX = 0.0f;

    /** the raw vertical position of the latest touch event. */
    private float _latestY = 0.0f;

    /** flag to determine whether a down event has been answered by JS. */
    private volatile boolean _downReturned;

    /** resumes the webview when the folio activity resumes. */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Only a FolioActivity pauses or resumes the WebView; other activities are ignored.
            if (activity instanceof FolioActivity) {
                onResume();
            }
        }
    };

    /** pauses the webview when the folio activity pauses. */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                onPause();
            }
        }
    };

    /**
     * Replays the cached events to central when JS hasn't answered the down event. Posted on ACTION_UP and cancelled
     * once the down event is returned.
     */
    private Runnable _replayToCentral = new Runnable() {
        // A Runnable posted on the view, so it runs on the view's UI thread. Checking
        // _downReturned again covers an answer that arrived after the post.
        public void run() {
            if (!_downReturned) {

                for (final MotionEvent entry : _motionEventCache) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(entry);
                }
            }
        }
    };

    /************************************************************
     * Touch Pipeline Values
     ************************************************************/

    /** whether the down event has been sent to the WebView. */
    protected boolean _hasSentDownToWebView = false;

    /** the latest determined gesture target for this instance. */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    /**
     * Copies owned by this view until a retrieve method hands them off; resetGestureState recycles
     * whatever is still stored.
     */
    private MotionEvent _latestDownEvent = null;

    private MotionEvent _latestUpEvent = null;

    /**
     * Copies of events that arrived while unanswered on ICS_MR1; cleared on each DOWN.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();

    /** used in the case where we do not know who should handle the ACTION_DOWN down, central or WebView. */
    private int _numUnansweredEvents = 0;

    private static enum Direction {
        NONE, LEFT, RIGHT
    };

    /**
     * Tracks the view's own horizontal screen position during a CENTRAL gesture; routeEvent uses
     * it to detect when the view returns to where the gesture began.
     */
    private class GestureMotionState {
        /**
         * The view's screen x at DOWN, the boundary that routeEvent tests for crossings.
         */
        public int offsetXPos = 0;

        public int prevXPos = 0;

        public Direction direction = Direction.NONE;

        public void reset() {

            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }

    private final GestureMotionState _gestureMotionState = new GestureMotionState();

    /**
     * A scratch array shared by routeEvent and GestureMotionState.reset and reused on each call
     * instead of being allocated per event.
     */
    private final int _viewLocation[] = new int[2];
}
