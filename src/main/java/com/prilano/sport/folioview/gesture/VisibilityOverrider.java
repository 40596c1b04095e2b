/*
 * Single query reporting whether an implementer should be treated as visible.
 */
package com.prilano.sport.folioview.gesture;

public interface VisibilityOverrider {
    boolean actingVisible();
}
