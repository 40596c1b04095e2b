/*
 * Uses cached video start events to give later video events the start's engagement type and to
 * build milestone events from the start's properties.
 */
package com.prilano.sport.analytics.overlays.monitors;

import com.prilano.sport.analytics.AnalyticsEventHelper;
import com.prilano.sport.analytics.TrackEvent;
import com.prilano.sport.analytics.TrackEventType;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor {

	public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);
	}

	public TrackEvent updateEventFromStart(TrackEvent event) {
		if (event.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(event.overlayName)) {
			TrackEvent startEvent = _overlayStartEvents.get(event.overlayName);
			// Only VIDEO events with a cached start change; any other event is returned as passed.
			event.engagementType = startEvent.engagementType;
		}
		
		return event;
	}

	public TrackEvent getMilestoneVideoEvent(String videoId, TrackEventType eventType) {
		if (!_overlayStartEvents.containsKey(videoId)) {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", videoId);
			return null;
		}
		
		// Returns the cached start object itself, retyped to eventType. It stays cached, so a
		// later stop retypes the same object again.
		TrackEvent event = _overlayStartEvents.get(videoId);
		event.eventTypes.clear();
		event.eventTypes.add(eventType);
		AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, event);
		
		return event;
	}
}
