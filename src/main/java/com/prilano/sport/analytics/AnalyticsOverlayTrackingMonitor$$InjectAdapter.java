/*
 * Provides AnalyticsOverlayTrackingMonitor to the dagger graph: the constructor registers its key,
 * members key and singleton flag with Binding, and get builds each instance with the no-argument
 * constructor.
 */
package com.prilano.sport.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor>
		implements Provider<AnalyticsOverlayTrackingMonitor> {

	public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
		super("com.prilano.sport.analytics.AnalyticsOverlayTrackingMonitor",
				"members/com.prilano.sport.analytics.AnalyticsOverlayTrackingMonitor", true,
				AnalyticsOverlayTrackingMonitor.class);
	}

	@Override
	public AnalyticsOverlayTrackingMonitor get() {
		return new AnalyticsOverlayTrackingMonitor();
	}
}
