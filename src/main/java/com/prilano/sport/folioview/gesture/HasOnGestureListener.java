/*
 * Read on each down; a null listener leaves the view out.
 */
package com.prilano.sport.folioview.gesture;

/**
 * A view that takes part in the reader's central gesture handling.
 */
public interface HasOnGestureListener {
    OnGestureListener getOnGestureListener();
}
