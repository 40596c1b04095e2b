/*
 * Marks each touch stream with whether its down reached this layout's own onTouchEvent, and
 * extends the drawer listener with a callback that fires once per opening.
 */
package com.prilano.sport.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The reader's root view: the folio content with the table of contents in a drawer.
 */
public class FolioDrawerLayout extends DrawerLayout {

    private boolean _touchUnclaimed = false;

    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the current touch went down where no view inside took it; such touches belong to
     * the reader's central gesture handling.
     */
    public boolean isTouchUnclaimed() {
        return _touchUnclaimed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reset before super dispatches the down, which may then reach onTouchEvent and set the
        // flag.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _touchUnclaimed = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached on a down only when no child took it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _touchUnclaimed = true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Drawer listener that also reports when a closed drawer starts to open, whether dragged or
     * opened in code.
     */
    public abstract static class DpsDrawerListener implements DrawerListener {
        /**
         * Set by the first positive slide offset and cleared at offset 0 or on close, so
         * onDrawerOpening fires once per opening.
         */
        private boolean _opening = false;

        public abstract void onDrawerOpening(int gravity);

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Example: offsets 0, 0.1 and 0.5 report the opening once, at 0.1; falling back to 0
            // arms it again.
            if (slideOffset <= 0f) {
                _opening = false;
            } else if (!_opening) {
                _opening = true;
                // The gravity comes from the drawer's DrawerLayout.LayoutParams, so drawerView
                // must be a drawer child of a DrawerLayout.
                onDrawerOpening(((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity);
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Closing also rearms the callback for the next opening.
            _opening = false;
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }
}
