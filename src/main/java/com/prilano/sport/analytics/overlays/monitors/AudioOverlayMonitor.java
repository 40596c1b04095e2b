/*
 * Makes audio overlays also emit AUDIO_STARTED when they are first monitored and AUDIO_STOPPED
 * after their stop. Each is copied from the event that started the overlay.
 */
package com.prilano.sport.analytics.overlays.monitors;

import com.prilano.sport.analytics.TrackEvent;
import com.prilano.sport.analytics.TrackEventType;
import com.prilano.sport.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor {

	public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);
	}
	
	@Override
	public void monitorOverlayStarted(TrackEvent event) {
		// Checked before super records the event, because afterwards the overlay always counts as
		// monitored.
		boolean isNewOverlay = !isOverlayMonitored(event.overlayName);
		super.monitorOverlayStarted(event);
		
		if (isNewOverlay) {
			TrackEvent newEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
			_handler.onDispatch(newEvent);
		}
	}
	
	@Override
	public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent event) {
		// Read before super removes the cached start, which would make this lookup return null.
		TrackEvent startEvent = _overlayStartEvents.get(overlayName);
		super.dispatchOverlayStoppedEvent(overlayName, event);
		
		if (startEvent != null) {
			TrackEvent newEvent = TrackEvent.duplicateEventWithAllProperties(startEvent, TrackEventType.AUDIO_STOPPED);
			_handler.onDispatch(newEvent);
		}
	}
}
