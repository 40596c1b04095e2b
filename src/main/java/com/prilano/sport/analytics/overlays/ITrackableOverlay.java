/*
 * Exposes the OverlayTracker that reports an overlay's analytics events.
 */
package com.prilano.sport.analytics.overlays;

public interface ITrackableOverlay {
	OverlayTracker getTracker();
}
