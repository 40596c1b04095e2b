/*
 * Caches each overlay's first start event by name and later turns it into a FOLIO_OVERLAY_STOP
 * event for the handler. The stop keeps the start's properties but takes the stop event's network
 * and orientation. Stops for unmonitored overlays are dropped.
 */
package com.prilano.sport.analytics.overlays.monitors;

import com.prilano.sport.analytics.AnalyticsEventHelper;
import com.prilano.sport.analytics.EngagementType;
import com.prilano.sport.analytics.TrackEvent;
import com.prilano.sport.analytics.TrackEventType;
import com.prilano.sport.signal.Signal;

import java.util.HashMap;
import java.util.Map;

public class OverlayStopMonitor {

	protected Signal.Handler<TrackEvent> _handler;
	
	private String _currentOverlayBeingStopped;
	protected Map<String, TrackEvent> _overlayStartEvents;

	public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
		_handler = handler;
		_overlayStartEvents = new HashMap<String, TrackEvent>();
	}

	public boolean isOverlayMonitored(String overlayName) {
		return _overlayStartEvents.containsKey(overlayName);
	}
	
	public boolean shouldSendOverlayStop(String overlayName) {
		return (_currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName));
	}

	public void dispatchOverlayStoppedEvents(TrackEvent event) {
		// Copies the keys first because each dispatch removes its entry, which would break
		// iteration over the live key set.
		final String[] overlayNames = _overlayStartEvents.keySet().toArray(new String[0]);
		
		for (String name : overlayNames) {
			dispatchOverlayStoppedEvent(name, event);
		}
	}

	public void monitorOverlayStarted(TrackEvent newEvent) {
		// A repeated start for the same name is ignored, so the first start's properties and
		// engagement type are kept.
		if (!isOverlayMonitored(newEvent.overlayName)) {
			_overlayStartEvents.put(newEvent.overlayName, newEvent);
		}
	}

	public void monitorOverlayStopped(TrackEvent newEvent) {
		if (isOverlayMonitored(newEvent.overlayName)) {
			dispatchOverlayStoppedEvent(newEvent.overlayName, newEvent);
		}
	}
	
	protected void dispatchOverlayStoppedEvent(String overlayName, TrackEvent event) {
		TrackEvent startEvent = _overlayStartEvents.get(overlayName);
		
		if (startEvent != null) {
			// The cached start object itself is retyped and sent.
			startEvent.eventTypes.clear();
			startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, event);
			_overlayStartEvents.remove(overlayName);

			// While the handler runs, shouldSendOverlayStop is true only for this overlay, and the
			// entry is already removed.
			_currentOverlayBeingStopped = overlayName;
			_handler.onDispatch(startEvent);
			_currentOverlayBeingStopped = null;
		}
	}
	
	public EngagementType getEngagementTypeOfTriggeringOverlay(String triggeringOverlayName) {
		TrackEvent triggeringOverlayEvent = _overlayStartEvents.get(triggeringOverlayName);
		return (triggeringOverlayEvent != null) ? triggeringOverlayEvent.engagementType : null;
	}
}
