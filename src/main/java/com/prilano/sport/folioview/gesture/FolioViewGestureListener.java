/*
 * Per-gesture state lives in this singleton. Every down rebuilds the target lists from the current
 * root view and resets the scroll and tap state, so later events of the same gesture reach only
 * the views found at that down. The root listener is appended last to the gesture and double-tap
 * lists, so it sees taps and scroll remainders after all views. Scale events go to the scale
 * targets separately, and the one target that accepts a pinch keeps it until the pinch ends.
 */
package com.prilano.sport.folioview.gesture;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The reader's central gesture listener. On each down it collects the views under the finger that
 * take part (HasOnGestureListener, HasOnDoubleTapListener, scale listeners), innermost and topmost
 * first, followed by the root listener. Taps go to the first listener that handles them. A scroll
 * is first trimmed by every allowScroll, then offered inner to outer through canScroll; a listener
 * that can take part of it gets doScroll with that part and the rest moves on in the scroll's main
 * direction, so the folio's own scroll view (the outermost) pages the folio with whatever the
 * content did not take.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private View _rootView;
    private OnGestureListener.SimpleOnGestureListener _rootListener;
    private final List<OnGestureListener> _gestureTargets = new ArrayList<OnGestureListener>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapTargets = new ArrayList<GestureDetector.OnDoubleTapListener>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleTargets = new ArrayList<ScaleGestureDetector.OnScaleGestureListener>();
    /**
     * The scale listener that accepted onScaleBegin; it alone gets the rest of the pinch.
     */
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget;
    /** Once an outer listener has taken over a scroll, the listeners inside it are skipped until the next down. */
    private int _scrollStart;
    /** Main direction of the current scroll: 0 not yet, 1 horizontal, 2 vertical. */
    private int _mainAxis;
    /**
     * Fractions of a pixel left over from rounding, carried to the next onScroll.
     */
    private float _remainderX;
    private float _remainderY;
    /** A view took the tap as the finger lifted; the confirmed tap then goes to no other. */
    private boolean _tapTaken;
    /**
     * Scratch matrix reused for every child, used to map the point through the inverse of the
     * child's transform.
     */
    private final Matrix _inverse = new Matrix();

    @Inject
    public FolioViewGestureListener() {
    }

    /**
     * The view tree searched on each down, and the listener that gets what no view handles.
     */
    public void setRootView(View rootView, OnGestureListener.SimpleOnGestureListener rootListener) {
        _rootView = rootView;
        _rootListener = rootListener;
        // Targets from the old tree are dropped so no further event reaches them.
        _gestureTargets.clear();
        _doubleTapTargets.clear();
        _scaleTargets.clear();
        _scaleTarget = null;
    }

    /**
     * Lets go of the root view if it is still the given one.
     */
    public void removeRootView(View rootView) {
        // Compared by identity, so tearing down an older root view does not drop a newer one.
        if (_rootView == rootView) {
            setRootView(null, null);
        }
    }

    private void collectTargets(MotionEvent e) {
        _gestureTargets.clear();
        _doubleTapTargets.clear();
        _scaleTargets.clear();
        _scrollStart = 0;
        _mainAxis = 0;
        _remainderX = _remainderY = 0;
        _tapTaken = false;
        if (_rootView != null) {
            int[] location = new int[2];
            _rootView.getLocationOnScreen(location);
            // The event's x and y are taken as screen coordinates and turned into the root view's
            // own by subtracting the root's position on screen.
            collect(_rootView, e.getX() - location[0], e.getY() - location[1]);
        }
        if (_rootListener != null) {
            _gestureTargets.add(_rootListener);
            _doubleTapTargets.add(_rootListener);
        }
    }

    /**
     * x and y are in the view's own coordinates; children are visited topmost first and before
     * their parent.
     */
    private void collect(View view, float x, float y) {
        // Half-open bounds: with width 100, x = 100 is already outside, and a miss prunes the
        // whole subtree.
        if (x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
            return;
        }
        // A view that is not VISIBLE drops out with its subtree, unless it is a
        // VisibilityOverrider acting visible.
        if (view.getVisibility() != View.VISIBLE
                && !(view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible())) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Last child first: in the default drawing order, later children lie on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Into the child's frame: add the parent's scroll and subtract the child's offset.
                // With x 50, scroll 200 and child left 240, the child sees 10.
                float[] point = {x + group.getScrollX() - child.getLeft(), y + group.getScrollY() - child.getTop()};
                Matrix matrix = child.getMatrix();
                // A scaled, rotated or translated child needs the point mapped through the inverse
                // of its matrix.
                if (!matrix.isIdentity()) {
                    matrix.invert(_inverse);
                    _inverse.mapPoints(point);
                }
                collect(child, point[0], point[1]);
            }
        }
        // Added after the children's listeners, so inner listeners come before their parents'.
        if (view instanceof HasOnGestureListener && ((HasOnGestureListener) view).getOnGestureListener() != null) {
            _gestureTargets.add(((HasOnGestureListener) view).getOnGestureListener());
        }
        if (view instanceof HasOnDoubleTapListener && ((HasOnDoubleTapListener) view).getOnDoubleTapListener() != null) {
            _doubleTapTargets.add(((HasOnDoubleTapListener) view).getOnDoubleTapListener());
        }
        if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
            _scaleTargets.add((ScaleGestureDetector.OnScaleGestureListener) view);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        collectTargets(e);
        boolean handled = false;
        // Every target hears the down; |= does not short-circuit, and any true makes the result
        // true.
        for (OnGestureListener listener : _gestureTargets) {
            handled |= listener.onDown(e);
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : _gestureTargets) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The first taker wins; the flag makes onSingleTapConfirmed report the tap as handled
        // without asking anyone.
        for (OnGestureListener listener : _gestureTargets) {
            if (listener.onSingleTapUp(e)) {
                _tapTaken = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Whole pixels are passed on; the fractions are carried into the next event.
        distanceX += _remainderX;
        distanceY += _remainderY;
        // Example: 0.6 then 0.6 gives round(0.6) = 1 with -0.4 carried, then 0.2 rounds to 0 with
        // 0.2 carried.
        OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));
        _remainderX = distanceX - delta.x;
        _remainderY = distanceY - delta.y;

        // Every target can trim the delta, each seeing the previous result, including targets
        // before _scrollStart.
        for (OnGestureListener listener : _gestureTargets) {
            delta = listener.allowScroll(delta);
        }
        if (_mainAxis == 0 && (delta.x != 0 || delta.y != 0)) {
            // Fixed by the first non-zero delta of the gesture; a tie such as (5, 5) counts as
            // horizontal.
            _mainAxis = Math.abs(delta.x) >= Math.abs(delta.y) ? 1 : 2;
        }

        OnGestureListener.Vector2D total = new OnGestureListener.Vector2D(0, 0);
        boolean consumed = false;
        // The first consumer becomes _scrollStart, so targets inside it are skipped for the rest
        // of the gesture. Horizontal example: from delta (30, 4) an inner target takes (10, 4), so
        // (20, 0) moves on outward.
        for (int i = _scrollStart; i < _gestureTargets.size(); i++) {
            OnGestureListener listener = _gestureTargets.get(i);
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(delta);
            if (descriptor != null && (descriptor.consumed.x != 0 || descriptor.consumed.y != 0)) {
                if (!consumed) {
                    _scrollStart = i;
                    consumed = true;
                }
                // total is the sum taken so far in this event, and is passed to each doScroll
                // along with that listener's own part.
                total.offset(descriptor.consumed.x, descriptor.consumed.y);
                listener.doScroll(descriptor.consumed, total, descriptor);
                delta.offset(-descriptor.consumed.x, -descriptor.consumed.y);
                // What the content leaves goes on in the scroll's main direction only.
                if (_mainAxis == 1) {
                    delta.y = 0;
                } else {
                    delta.x = 0;
                }
            }
        }
        return consumed;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : _gestureTargets) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling goes to the listener that took the scroll or to an outer one, and the first
        // taker wins.
        for (int i = _scrollStart; i < _gestureTargets.size(); i++) {
            if (_gestureTargets.get(i).onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by FolioViewGestureDetector when the last finger lifts; every listener hears it.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener listener : _gestureTargets) {
            handled |= listener.onUp(e);
        }
        return handled;
    }

    /**
     * Ends the current gesture for every listener, when its events are taken elsewhere.
     */
    public void onCancel() {
        // The lists are emptied so nothing reaches these listeners again until the next down
        // rebuilds them.
        for (OnGestureListener listener : _gestureTargets) {
            listener.onCancel();
        }
        _gestureTargets.clear();
        _doubleTapTargets.clear();
        _scaleTargets.clear();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A gesture listener already took this tap on tap up, so it is reported as handled without
        // asking again.
        if (_tapTaken) {
            return true;
        }
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapTargets) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapTargets) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapTargets) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The first scale target that accepts takes the pinch; the others are not asked.
        _scaleTarget = null;
        for (ScaleGestureDetector.OnScaleGestureListener listener : _scaleTargets) {
            if (listener.onScaleBegin(detector)) {
                _scaleTarget = listener;
                break;
            }
        }
        return _scaleTarget != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Without a target the pinch is reported as not handled.
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            // Cleared so a stray end does not reach the target twice.
            _scaleTarget = null;
        }
    }
}
