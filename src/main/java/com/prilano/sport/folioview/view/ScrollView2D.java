/*
 * Implements a pan-and-zoom container whose children live in one inner RelativeLayout, sized to
 * the unscaled content and scaled through view properties, while this frame's own scroll offset
 * pans over it in scaled pixels. Touch input arrives through the gesture object it hands out and
 * through the ScaleGestureDetector callbacks. Every position change funnels into moveTo, which
 * clamps it, and every zoom into applyScale, which keeps the focus point fixed. Flings and snaps
 * drive an OverScroller that is stepped once per animation frame. When a gesture or animation
 * ends, settled clears the gesture state, pushes the new viewport to IScalableContent children and
 * notifies settle listeners.
 */
package com.prilano.sport.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.prilano.sport.content.IScalableContent;
import com.prilano.sport.folioview.gesture.HasOnDoubleTapListener;
import com.prilano.sport.folioview.gesture.HasOnGestureListener;
import com.prilano.sport.folioview.gesture.OnGestureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Scroll and zoom container. Views added to it go into its content view, a RelativeLayout at the
 * content's unscaled size that is scaled about its top-left corner; scroll positions are in scaled
 * pixels. The content is a grid of chunks (pages, or the visible window of an overlay): with CHUNK
 * snapping a scroll comes to rest centred on a chunk and a fling moves one chunk. Gestures come
 * from the reader's central gesture listener; a scroll view that can scroll along one axis only
 * locks each gesture to its main direction and leaves the rest to the views around it.
 */
public class ScrollView2D extends FrameLayout implements IScalableContent, HasOnGestureListener, HasOnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * NONE only clamps the position where a gesture ends. CHUNK makes releases and flings land on
     * chunk centres, but only while the scale is not above the default (see snaps).
     */
    public enum SnappingType {
        NONE,
        CHUNK
    }

    /**
     * Picks the viewport point getChunkIndex measures: the first pixel of an edge (LEFT, TOP), the
     * last pixel (RIGHT, BOTTOM), or the centre along one axis (INNER_HORIZONTAL, INNER_VERTICAL).
     */
    public enum ViewportRegion {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        INNER_HORIZONTAL,
        INNER_VERTICAL
    }

    /**
     * Called from onScrollChanged for every change of the scroll offset, including each animation
     * frame, with positions in scaled pixels.
     */
    public interface ScrollListener {
        void onScrollChanged(View view, int left, int top, int oldLeft, int oldTop);
    }

    /**
     * Told when a gesture, fling or snap has come to rest.
     */
    public interface SettleListener {
        void onScrollSettled(ScrollView2D view);
    }

    public interface ScrollView2DGestureListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);
    }

    /**
     * Duration in milliseconds given to OverScroller.startScroll for snaps and chunk flings.
     */
    private static final int SNAP_DURATION = 250;
    /**
     * Factor of the default scale that a double tap zooms to; clampScale may lower it to the
     * maximum scale.
     */
    private static final float DOUBLE_TAP_ZOOM = 2f;

    /**
     * The only direct child; the overridden addView and removeView redirect to it.
     */
    private final RelativeLayout _contentView;
    private final OverScroller _scroller;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private final List<SettleListener> _settleListeners = new ArrayList<SettleListener>();
    private ScrollView2DGestureListener _gestureListener;
    private SnappingType _snapping = SnappingType.NONE;
    /**
     * Chunk sizes are kept at least 1 so the divisions in getChunkIndex and snapTarget never
     * divide by zero; chunk counts are floats, so the last chunk may be partial.
     */
    private int _chunkWidth = 1;
    private int _chunkHeight = 1;
    private float _chunksX = 1f;
    private float _chunksY = 1f;
    /**
     * Kept within [_minScale, _maxScale] by applyScale.
     */
    private float _scale = 1f;
    private float _minScale = 1f;
    private float _maxScale = 1f;
    private float _defaultScale = 1f;
    /** Scales of the scroll view this one sits in, passed on to the scalable content. */
    private float _parentBaseScale = 1f;
    private float _parentScale = 1f;
    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    /**
     * Set by onDown and onScaleBegin; cleared by settled, or by release when nothing moved.
     */
    private boolean _gestureActive;
    /**
     * Decides whether release has to snap; set by scrolls, pinches and by a touch that interrupts
     * an animation.
     */
    private boolean _moved;
    /**
     * True while _animationStep is posted.
     */
    private boolean _animating;
    /** Axis the current gesture is locked to: 0 not yet, 1 horizontal, 2 vertical. */
    private int _axis;

    /**
     * Each frame advances the scroller and moves to its current point; because moveTo clamps, an
     * animation cannot leave the content even if the bounds change mid-way. When the scroller
     * reports done, the animation ends and settled runs.
     */
    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            if (_scroller.computeScrollOffset()) {
                moveTo(_scroller.getCurrX(), _scroller.getCurrY());
                postOnAnimation(this);
            } else {
                _animating = false;
                settled();
            }
        }
    };

    /**
     * One object serves as both the gesture and the double-tap listener, so tap, scroll and fling
     * handling share the axis and movement state.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestures = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A gesture that stops a running animation still has to come to rest on a chunk.
            _moved = _animating;
            // Any running animation is cancelled before the new gesture's axis lock is reset.
            stopAnimation();
            _axis = 0;
            _gestureActive = true;
            // Interest in the gesture is reported only when scrolling or scaling is enabled.
            return _scrollingEnabled || _scalingEnabled;
        }

        // Reports how much of the requested delta this view can take after axis locking and
        // clamping. For example, with scrollX 100, maximum 150 and a delta x of 80, dx =
        // clamp(180) − 100 = 50, so consumed is (50, 0). The descriptor's delta is the original,
        // unlocked delta.
        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (!_scrollingEnabled) {
                return null;
            }
            int x = delta.x;
            int y = delta.y;
            if (!scrollsBothWays()) {
                // The axis is fixed by the first non-zero delta and kept until the next onDown. A
                // tie counts as horizontal, so a delta of (5, −5) locks to horizontal.
                if (_axis == 0 && (x != 0 || y != 0)) {
                    _axis = Math.abs(x) >= Math.abs(y) ? 1 : 2;
                }
                // The else branch also runs while _axis is still 0, but then both components are
                // already zero.
                if (_axis == 1) {
                    y = 0;
                } else {
                    x = 0;
                }
            }
            int dx = clamp(getScrollX() + x, true) - getScrollX();
            int dy = clamp(getScrollY() + y, false) - getScrollY();
            // When neither axis can move, null leaves the movement unclaimed by this view.
            if (dx == 0 && dy == 0) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(delta);
            descriptor.consumed = new Vector2D(dx, dy);
            return descriptor;
        }

        // Applies the delta directly (moveTo clamps it) and marks the gesture as moved, so release
        // will snap or settle.
        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D totalOffset, ScrollDescriptor scrollDescriptor) {
            moveTo(getScrollX() + delta.x, getScrollY() + delta.y);
            _moved = true;
            return null;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_scrollingEnabled) {
                return false;
            }
            if (!scrollsBothWays()) {
                // A fling without a preceding scroll has no locked axis yet, so the dominant
                // velocity component chooses one.
                int axis = _axis != 0 ? _axis : (Math.abs(velocityX) >= Math.abs(velocityY) ? 1 : 2);
                if (axis == 1) {
                    velocityY = 0;
                } else {
                    velocityX = 0;
                }
            }
            int x = getScrollX();
            int y = getScrollY();
            // Velocities are negated because a finger moving right (positive velocity) scrolls
            // toward smaller positions. A left swipe with velocityX −2000 therefore asks
            // snapTarget for the next chunk to the right.
            if (snaps()) {
                int targetX = snapTarget(true, -velocityX);
                int targetY = snapTarget(false, -velocityY);
                // At the last chunk in the fling direction the target equals the current position,
                // and the fling is declined.
                if (targetX == x && targetY == y) {
                    return false;
                }
                animateTo(targetX, targetY);
                return true;
            }
            // Tests a one-pixel step in the fling direction on both axes. If clamping undoes both,
            // the content sits at its edge and the fling is declined. For example, at the maximum
            // x with velocityX −500, x + 1 clamps back to x.
            if (clamp(x - (int) Math.signum(velocityX), true) == x && clamp(y - (int) Math.signum(velocityY), false) == y) {
                return false;
            }
            // Bounds come from minScroll and maxScroll, so content centred with a negative minimum
            // stays centred.
            _scroller.fling(x, y, (int) -velocityX, (int) -velocityY, minScroll(true), maxScroll(true), minScroll(false), maxScroll(false));
            startAnimation();
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // Does nothing while a fling or snap animates; the end of that animation settles
            // instead.
            release();
            return false;
        }

        @Override
        public void onCancel() {
            release();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps are only forwarded; this view adds no behaviour of its own.
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The external listener gets the first chance and can take over the double tap
            // entirely.
            if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                return true;
            }
            // Toggles between the default and a zoom of it. With default 1 and maximum 3, scale 1
            // goes to 2 and scale 2 goes back to 1; with a maximum of 1.5 the zoom target becomes
            // 1.5.
            float target = clampScale(isZoomed() ? _defaultScale : _defaultScale * DOUBLE_TAP_ZOOM);
            // Declined when disabled or when the target equals the current scale, for example when
            // the minimum equals the maximum.
            if (!_doubletapEnabled || !_scalingEnabled || target == _scale) {
                return false;
            }
            // The event coordinates are treated as screen coordinates: subtracting this view's
            // screen position and dividing by the parent's scale gives the focus in this view's
            // own unscaled pixels.
            int[] location = new int[2];
            getLocationOnScreen(location);
            applyScale(target, (e.getX() - location[0]) / _parentScale, (e.getY() - location[1]) / _parentScale);
            // Children get the new scale, and snap then either animates to a chunk or settles at
            // once.
            updateScalableContent(true, false);
            snap();
            return true;
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new OverScroller(context);
        _contentView = new RelativeLayout(context);
        // A pivot of (0, 0) scales the content about its top-left corner, which the arithmetic in
        // applyScale assumes.
        _contentView.setPivotX(0);
        _contentView.setPivotY(0);
        // super.addView bypasses this class's addView, which would put the content view inside
        // itself; 1×1 is a placeholder until the dimensions are set.
        super.addView(_contentView, -1, new LayoutParams(1, 1));
    }

    /**
     * The content is chunksX by chunksY chunks of chunkWidth by chunkHeight unscaled pixels; one
     * chunk is also the viewport's size until the view is laid out.
     */
    public void setDimensionsOfScrollableContent(SnappingType snapping, int chunkWidth, float chunksX, int chunkHeight, float chunksY) {
        // The content view is resized to the chunk totals (for example 768 × 2.5 chunks gives 1920
        // px), and the current scroll is re-clamped to the new bounds.
        _snapping = snapping;
        _chunkWidth = Math.max(1, chunkWidth);
        _chunksX = chunksX;
        _chunkHeight = Math.max(1, chunkHeight);
        _chunksY = chunksY;
        _contentView.setLayoutParams(new LayoutParams(contentSize(true), contentSize(false)));
        moveTo(getScrollX(), getScrollY());
    }

    public ViewGroup getContentView() {
        return _contentView;
    }

    /**
     * The other ViewGroup addView overloads end up in this one, so every child lands in the
     * content view. A scalable child gets the current scales and viewport at once, with force set.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        _contentView.addView(child, index, params);
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_parentBaseScale * _defaultScale, _parentScale * _scale, viewport(), true);
        }
    }

    @Override
    public void removeView(View view) {
        // Only this overload is redirected to the content view.
        _contentView.removeView(view);
    }

    public void addScrollListener(ScrollListener listener) {
        // Listeners are kept in insertion order; duplicates are not filtered and there is no
        // removal method.
        _scrollListeners.add(listener);
    }

    public void addSettleListener(SettleListener listener) {
        _settleListeners.add(listener);
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    /**
     * Pinches stay between minScale and maxScale; a double tap toggles between the default scale
     * and a zoom of it. With applyDefault the default scale is taken at once.
     */
    public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean applyDefault) {
        _minScale = minScale;
        // A maximum below the minimum is raised to it. The default is not clamped here, but
        // applyScale clamps whatever scale is applied.
        _maxScale = Math.max(minScale, maxScale);
        _defaultScale = defaultScale;
        // Without applyDefault the current scale is re-applied so it is clamped to the new limits;
        // a focus of (0, 0) keeps the top-left content point fixed.
        applyScale(applyDefault ? defaultScale : _scale, 0, 0);
        updateScalableContent(true, true);
    }

    public void setScaleToDefault() {
        if (_scale != _defaultScale) {
            // Scales about the top-left corner, not about the viewport centre.
            applyScale(_defaultScale, 0, 0);
            updateScalableContent(true, false);
        }
    }

    public float getScale() {
        return _scale;
    }

    public boolean isGestureActive() {
        return _gestureActive;
    }

    /**
     * Scrolls at once, in scaled pixels, kept within the content.
     */
    public void scrollToScaledPosition(int x, int y) {
        // A running fling or snap is not stopped, so its next frame moves the view again.
        moveTo(x, y);
    }

    /**
     * Jumps to the end of a running fling or snap.
     */
    public void finishAnimation() {
        if (_animating) {
            // abortAnimation moves the scroller to its final point; stopAnimation only clears the
            // flag and callbacks, so reading getCurrX afterwards yields the end position.
            _scroller.abortAnimation();
            stopAnimation();
            moveTo(_scroller.getCurrX(), _scroller.getCurrY());
            settled();
        }
    }

    /**
     * The index of the chunk at the given edge, or at the middle, of the viewport.
     */
    public int getChunkIndex(ViewportRegion region) {
        // Example: chunkWidth 768, scale 1, scrollX 1500, width 768 and INNER_HORIZONTAL give 1500
        // + 384 = 1884, and 1884 / 768 = 2.45, so index 2. The − 1 for RIGHT and BOTTOM keeps a
        // viewport ending exactly on a boundary in the earlier chunk. Results are clamped to [0,
        // ceil(chunks) − 1], so 2.5 chunks has a last index of 2, and negative positions of
        // centred content give 0.
        boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT || region == ViewportRegion.INNER_HORIZONTAL;
        int position = horizontal ? getScrollX() : getScrollY();
        switch (region) {
            case RIGHT:
            case BOTTOM:
                position += viewSize(horizontal) - 1;
                break;
            case INNER_HORIZONTAL:
            case INNER_VERTICAL:
                position += viewSize(horizontal) / 2;
                break;
            default:
                break;
        }
        int last = (int) Math.ceil(horizontal ? _chunksX : _chunksY) - 1;
        int index = (int) Math.floor(position / ((horizontal ? _chunkWidth : _chunkHeight) * _scale));
        return Math.max(0, Math.min(last, index));
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestures;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestures;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Refuses the pinch when scaling is disabled; otherwise any fling is stopped so it cannot
        // fight the zoom.
        if (!_scalingEnabled) {
            return false;
        }
        stopAnimation();
        _gestureActive = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The scale factor is applied cumulatively and clamped. Children are not updated per step;
        // they receive the scale only in onScaleEnd.
        applyScale(_scale * detector.getScaleFactor(), (detector.getFocusX() - location[0]) / _parentScale,
                (detector.getFocusY() - location[1]) / _parentScale);
        _moved = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Children get the final scale once, then the view snaps or settles.
        updateScalableContent(true, false);
        snap();
    }

    @Override
    public void setScalingFactor(float baseScale, float newScale, Rect rect, boolean force) {
        _parentBaseScale = baseScale;
        _parentScale = newScale;
        updateScalableContent(true, force);
    }

    @Override
    public void setViewportWhenScaled(Rect rect, boolean force) {
        // The given rect is ignored; this view's own viewport is recomputed for its children.
        updateScalableContent(false, force);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        for (int i = 0; i < _scrollListeners.size(); i++) {
            _scrollListeners.get(i).onScrollChanged(this, left, top, oldLeft, oldTop);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // When idle and snapping, the view re-centres on the nearest chunk for the new size.
        // During a gesture or animation it only re-clamps, so the movement is not disturbed.
        if (!_gestureActive && !_animating && snaps()) {
            moveTo(snapTarget(true, 0), snapTarget(false, 0));
        } else {
            moveTo(getScrollX(), getScrollY());
        }
        updateScalableContent(false, false);
    }

    /**
     * With no movement only the active flag is cleared, so a plain tap does not notify settle
     * listeners.
     */
    private void release() {
        if (!_animating) {
            if (_moved) {
                snap();
            } else {
                _gestureActive = false;
            }
        }
    }

    private void snap() {
        int x = getScrollX();
        int y = getScrollY();
        // Without CHUNK snapping, or while zoomed, the target is just the clamped position.
        int targetX = snaps() ? snapTarget(true, 0) : clamp(x, true);
        int targetY = snaps() ? snapTarget(false, 0) : clamp(y, false);
        if (targetX != x || targetY != y) {
            animateTo(targetX, targetY);
        } else {
            settled();
        }
    }

    /**
     * Reached either directly from snap or when an animation ends.
     */
    private void settled() {
        _gestureActive = false;
        _moved = false;
        updateScalableContent(false, false);
        for (int i = 0; i < _settleListeners.size(); i++) {
            _settleListeners.get(i).onScrollSettled(this);
        }
    }

    private void animateTo(int x, int y) {
        // OverScroller takes deltas, so the target is converted relative to the current position.
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), SNAP_DURATION);
        startAnimation();
    }

    private void startAnimation() {
        _animating = true;
        // Removing first ensures that only one chain of animation steps runs.
        removeCallbacks(_animationStep);
        postOnAnimation(_animationStep);
    }

    /**
     * Does not call settled; each caller decides whether the movement has ended.
     */
    private void stopAnimation() {
        if (_animating) {
            _scroller.forceFinished(true);
            removeCallbacks(_animationStep);
            _animating = false;
        }
    }

    private void moveTo(int x, int y) {
        // Every internal position change passes through this clamp.
        super.scrollTo(clamp(x, true), clamp(y, false));
    }

    /**
     * Example: old scale 1, new 2, scrollX 0, focusX 100 gives (0 + 100) × 2 / 1 − 100 = 100. The
     * content point that was at 100 now sits at 200 scaled pixels, and scrolling by 100 keeps it
     * under the focus.
     */
    private void applyScale(float scale, float focusX, float focusY) {
        float old = _scale;
        _scale = clampScale(scale);
        _contentView.setScaleX(_scale);
        _contentView.setScaleY(_scale);
        // The content point under the focus stays under it.
        moveTo(Math.round((getScrollX() + focusX) * _scale / old - focusX), Math.round((getScrollY() + focusY) * _scale / old - focusY));
    }

    private float clampScale(float scale) {
        return Math.max(_minScale, Math.min(_maxScale, scale));
    }

    private boolean isZoomed() {
        // The 0.1% margin keeps float rounding at the default scale from counting as zoomed.
        return _scale > _defaultScale * 1.001f;
    }

    private boolean snaps() {
        return _snapping == SnappingType.CHUNK && !isZoomed();
    }

    private boolean scrollsBothWays() {
        // Only when both axes have room to move is the gesture left free; otherwise scrolls and
        // flings are locked to one axis.
        return maxScroll(true) > minScroll(true) && maxScroll(false) > minScroll(false);
    }

    /**
     * Where a chunk ends up centred in the viewport: the nearest one for a velocity of 0, otherwise
     * the next one in the direction of the velocity.
     */
    private int snapTarget(boolean horizontal, float velocity) {
        // Centring chunk i needs scroll = i × chunk + (chunk − view) / 2. With chunk 1000 and view
        // 800, offset 100; at scrollX 1450, index = 1.35. Velocity 0 rounds to 1 (1100), positive
        // goes to floor + 1 = 2 (2100), negative to ceil − 1 = 1 (1100).
        float chunk = (horizontal ? _chunkWidth : _chunkHeight) * _scale;
        float offset = (chunk - viewSize(horizontal)) / 2f;
        float index = ((horizontal ? getScrollX() : getScrollY()) - offset) / chunk;
        // An index within 0.01 of a whole number counts as resting on that chunk, so a fling from
        // there moves a full chunk rather than settling on the same one.
        if (Math.abs(index - Math.round(index)) < 0.01f) {
            index = Math.round(index);
        }
        double target = velocity > 0 ? Math.floor(index) + 1 : velocity < 0 ? Math.ceil(index) - 1 : Math.round(index);
        return clamp(Math.round((float) target * chunk + offset), horizontal);
    }

    private int contentSize(boolean horizontal) {
        // In unscaled pixels; callers multiply by _scale.
        return Math.round(horizontal ? _chunkWidth * _chunksX : _chunkHeight * _chunksY);
    }

    private int viewSize(boolean horizontal) {
        // Before layout the width is 0, so positive layout-params sizes are used (this skips
        // MATCH_PARENT and WRAP_CONTENT, which are negative), then one chunk.
        int size = horizontal ? getWidth() : getHeight();
        if (size <= 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            size = params == null ? 0 : horizontal ? params.width : params.height;
        }
        return size > 0 ? size : horizontal ? _chunkWidth : _chunkHeight;
    }

    /**
     * Content smaller than the viewport is centred in it.
     */
    private int minScroll(boolean horizontal) {
        // Example: view 1000 and scaled content 600 leave 400 extra, giving −200, so the content's
        // left edge appears 200 px into the view.
        int extra = viewSize(horizontal) - Math.round(contentSize(horizontal) * _scale);
        return extra > 0 ? -extra / 2 : 0;
    }

    private int maxScroll(boolean horizontal) {
        // Never below the minimum; for centred content the two are equal and the position is
        // fixed.
        return Math.max(minScroll(horizontal), Math.round(contentSize(horizontal) * _scale) - viewSize(horizontal));
    }

    private int clamp(int position, boolean horizontal) {
        return Math.max(minScroll(horizontal), Math.min(maxScroll(horizontal), position));
    }

    /**
     * The visible part of the content, in unscaled content pixels.
     */
    private Rect viewport() {
        // Example: scale 2, scroll (200, 0) and view 800×600 give (100, 0, 500, 300).
        return new Rect(Math.round(getScrollX() / _scale), Math.round(getScrollY() / _scale),
                Math.round((getScrollX() + viewSize(true)) / _scale), Math.round((getScrollY() + viewSize(false)) / _scale));
    }

    /**
     * Reaches only the content view's direct children. A scale change sends the base scale (parent
     * base × default) and the current scale (parent × own); otherwise only the viewport is sent.
     */
    private void updateScalableContent(boolean scaleChanged, boolean force) {
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                if (scaleChanged) {
                    ((IScalableContent) child).setScalingFactor(_parentBaseScale * _defaultScale, _parentScale * _scale, viewport(), force);
                } else {
                    ((IScalableContent) child).setViewportWhenScaled(viewport(), force);
                }
            }
        }
    }
}
