package com.prilano.sport.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture callbacks plus a three-step scroll protocol: canScroll asks whether zoomed content takes
 * the scroll, allowScroll trims the delta, doScroll applies it.
 */
public interface OnGestureListener {
    boolean onDown(MotionEvent e);

    void onShowPress(MotionEvent e);

    boolean onSingleTapUp(MotionEvent e);

    void onLongPress(MotionEvent e);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    /**
     * Reports the finger lifting, which the platform GestureDetector listener has no callback for.
     */
    boolean onUp(MotionEvent e);

    void onCancel();

    /**
     * Called when we need to scroll.
     * @param delta vector2d with delta scroll
     * @return vector2d with delta scroll allowed
     */
    Vector2D allowScroll(Vector2D delta);

    /**
     * Called when we need to scroll.
     * @param delta vector2d with allowed delta scroll
     * @return vector2d with offset coordinates for zoomed component, if nulls are returned,
     * no zoom coordinates are set
     */
    Vector2D doScroll(Vector2D delta, Vector2D totalOffset, ScrollDescriptor scrollDescriptor);

    /**
     * Method that is called during scrolling to check if scrolling can be consumed by zoomedcomponent.
     * @param delta vector2d with scroll that is required
     * @return null if scrolling can't be done by zoomed content,
     * otherwise a ScrollDescriptor describing the scrolling that is consumed.
     */
    ScrollDescriptor canScroll(Vector2D delta);

    /**
     * Pairs the part of a scroll the zoomed content consumed with the requested delta; both start
     * at (0, 0).
     */
    public static class ScrollDescriptor {
        public Vector2D consumed = new Vector2D(0, 0);
        public Vector2D delta = new Vector2D(0, 0);
    }

    /**
     * A Point in integer pixels, so fractional scroll distances must be rounded before they get
     * here.
     */
    public static class Vector2D extends Point {
        public Vector2D(int x, int y) {
            super(x,y);
        }

        /**
         * Copies the coordinates, so changing the copy leaves the source vector untouched.
         */
        public Vector2D(Vector2D p) {
            super(p.x, p.y);
        }
    }

    /**
     * No-op defaults: every boolean callback returns false, so events are left unhandled unless
     * overridden.
     */
    public static class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onCancel() {

        }

        @Override
        public Vector2D allowScroll(Vector2D newVector) {
            // Allows the whole requested delta by returning the same instance, not a copy.
            return newVector;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D totalOffset, ScrollDescriptor scrollDescriptor) {
            // Null means no zoom coordinates are set.
            return null;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D newVector) {
            // Null means zoomed content consumes none of the scroll.
            return null;
        }
    }
}
