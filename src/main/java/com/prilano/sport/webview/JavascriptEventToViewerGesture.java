/*
 * Decides whether a touch gesture belongs to a DpsAbstractWebView or to the central
 * FolioViewGestureDetector, using touch events that page JavaScript reports back. On touchmove the
 * web view takes the gesture if the script consumed it or the page can scroll that way. Otherwise,
 * while the target is still unknown, the cached down event and a synthesized move go to the
 * central detector and the web view's gesture is cancelled. On touchend, touchcancel or touchleave
 * the cached up event, or the down and up pair, goes to the central detector. The shared state
 * lives in the web view: the gesture target, the cached latest down and up events, and the latest
 * coordinates.
 */
package com.prilano.sport.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler
{
    @Inject
    FolioViewGestureDetector _centralGestureDetector;

    /**
     * The web view that reports the JS events and holds the gesture state this class reads and
     * changes.
     */
    private final DpsAbstractWebView _webView;

    public JavascriptEventToViewerGesture(DpsAbstractWebView abstractWebView)
    {
        // Injection runs first so _centralGestureDetector is set before any event arrives.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView = abstractWebView;
    }

    @Override
    public boolean canScroll(int deltaX, int deltaY, int offsetX, int offsetY)
    {
        // Integer division makes the ratio 0 exactly when |offsetY| < |offsetX|; for example
        // offsetX 10 and offsetY 5 give 0 (horizontal), offsetY 25 gives 2 (vertical), and offsetX
        // 0 counts as vertical through MAX_VALUE.
        int dragVector;
        if (offsetX != 0)
        {
            dragVector = Math.abs(offsetY / offsetX);
        }
        else
        {
            dragVector = Integer.MAX_VALUE;
        }

        // A drag counts as scrollable only if the web view reports an offset on that axis and both
        // the delta and the offset on that axis are positive; any zero or negative value falls
        // through to false.
        if (dragVector < 1 && _webView.isOffsetX() && deltaX > 0 && offsetX > 0)
        {
            return true;
        }
        else if (dragVector >= 1 && _webView.isOffsetY() && deltaY > 0 && offsetY > 0)
        {
            return true;
        }
        return false;
    }

    @Override
    public void onJSEvent(String action, int deltaX, int deltaY, int offsetX, int offsetY, final boolean consumed)
    {
        if ("touchstart".equals(action))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            // Only on API level 15 is the web view told that the down event has been returned.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                _webView.setDownReturned(true);
            }
        }

        if ("touchmove".equals(action))
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            // When the script consumed the move, or the page can scroll in the drag direction, the
            // web view owns the gesture.
            if (consumed || canScroll(deltaX, deltaY, offsetX, offsetY))
            {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }

            // Checked after the assignment above, so a move that made the web view the target
            // never reaches the central path. The work is posted to the main looper and runs on a
            // later turn, so the detector's pointer state is read again at that point.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The down event is taken out of the web view's cache here, before the
                        // check below, so later consumers will not get it again.
                        MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                        if (_centralGestureDetector.isDpsHandlingPointer())
                        {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

                            _webView.setGestureTarget(GestureTarget.CENTRAL);
                            if (downEvent != null)
                            {
                                // Moves the event to its raw screen coordinates so the central
                                // detector gets screen positions rather than positions local to
                                // the web view.
                                downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());

                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", downEvent.hashCode(), downEvent.getAction(),
                                        downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());

                                _centralGestureDetector.onTouchEvent(downEvent);

                                // Recycled once delivered, because the event taken from the cache
                                // is handled here.
                                downEvent.recycle();
                            }

                            // Send the move event to the central gesture detector.
                            MotionEvent cachedMove = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", cachedMove.hashCode(), cachedMove.getAction(),
                                    cachedMove.getX(), cachedMove.getY(), cachedMove.getRawX(), cachedMove.getRawY());
                            _centralGestureDetector.onTouchEvent(cachedMove);

                            // Cancel the gesture in the web view.
                            MotionEvent newMotionEvent = MotionEvent.obtain(cachedMove);
                            newMotionEvent.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(newMotionEvent);
                            newMotionEvent.recycle();

                            cachedMove.recycle();
                        }
                        else
                        {
                            // By the time the posted task ran, the central detector was no longer
                            // handling the pointer, so nothing is sent.
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        }
        else if ("touchend".equals(action) || "touchcancel".equals(action) || "touchleave".equals(action))
        {
            // All three end actions are handled the same way, on the main thread.
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
            // consume the event asynchronously
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // When the script consumed the gesture or the web view owns it, the cached up
                    // event reaches the central detector as a cancel, so any gesture the detector
                    // had started is dropped.
                    if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW)
                    {
                        MotionEvent latestUpEvent = _webView.retrieveLatestUpEventForConsumption();
                        if (latestUpEvent != null)
                        {
                            latestUpEvent.setAction(MotionEvent.ACTION_CANCEL);

                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", latestUpEvent.hashCode(), latestUpEvent.getAction(),
                                    latestUpEvent.getX(), latestUpEvent.getY(), latestUpEvent.getRawX(), latestUpEvent.getRawY());
                            _centralGestureDetector.onTouchEvent(latestUpEvent);
                        }
                    }
                    else
                    {
                        // Otherwise a second post delays delivery by one more main-loop turn, then
                        // sends the cached down and up in that order so the central detector sees
                        // a complete press and release.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                                                                 {
                                                                     @Override
                                                                     public void run()
                                                                     {
                                                                         // Send the down event before the up event.
                                                                         MotionEvent latestDownEvent = _webView.retrieveLatestDownEventForConsumption();
                                                                         if (latestDownEvent != null)
                                                                         {
                                                                             _centralGestureDetector.onTouchEvent(latestDownEvent);
                                                                             latestDownEvent.recycle();
                                                                         }

                                                                         MotionEvent latestUpEvent = _webView.retrieveLatestUpEventForConsumption();
                                                                         if (latestUpEvent != null)
                                                                         {
                                                                             _centralGestureDetector.onTouchEvent(latestUpEvent);
                                                                             latestUpEvent.recycle();
                                                                         }
                                                                     }
                                                                 }
                        );
                    }
                }
            }
            );
        }
    }
}
