/*
 * Routes overlay start and stop tracking events to a monitor chosen by overlay type, and keeps
 * hyperlink start events in a list so they can later be sent again as stop events. initWithHandler
 * must run before the other methods, because it creates the monitors and that list. A
 * FolioPosition remembers the folio, stack and screen being read. Content views that leave that
 * stack, or in horizontal layouts that screen, flush pending stops; app close and activity
 * finishing flush and reset the position. Query methods tell callers whether an overlay is
 * monitored, whether its stop should be sent, and what engagement started it.
 */
package com.prilano.sport.analytics;

import com.prilano.sport.analytics.overlays.monitors.AudioOverlayMonitor;
import com.prilano.sport.analytics.overlays.monitors.OverlayStopMonitor;
import com.prilano.sport.analytics.overlays.monitors.VideoOverlayMonitor;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsOverlayTrackingMonitor {

    /**
     * Stays null until the first initWithHandler call, which makes that first handler the only one
     * ever used.
     */
    private Signal.Handler<TrackEvent> _handler = null;
    /**
     * Hyperlink start events, which have no per-type monitor; they wait here until
     * dispatchOverlayStoppedEvents turns each into a stop event.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;
    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _slideshowMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    /**
     * Declared with the base type but holds an AudioOverlayMonitor.
     */
    private OverlayStopMonitor _audioMonitor;

    /**
     * Its fields are null until an overlay start or a content view sets them.
     */
    private FolioPosition _currentPosition = new FolioPosition();

    @Inject
    public AnalyticsOverlayTrackingMonitor() {
    }

    /**
     * Later calls are ignored, so monitors created here keep the first handler.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;
            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();
            _slideshowMonitor = new OverlayStopMonitor(handler);
            _videoMonitor = new VideoOverlayMonitor(handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(handler);
            _webMonitor = new OverlayStopMonitor(handler);
            _imageSequenceMonitor = new OverlayStopMonitor(handler);
            _audioMonitor = new AudioOverlayMonitor(handler);
        }
    }
    
    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    public void monitorOverlayStarted(TrackEvent event) {
        // Records the position only while none is set, so the first overlay start after a reset
        // fixes the position.
        _currentPosition.setPositionIfNeeded(event);
        switch(event.overlayType) {
        case VIDEO:
            _videoMonitor.monitorOverlayStarted(event);
            break;
        // Hyperlinks only cache the event; overlay types without a case are ignored.
        case HYPERLINK:
            _startOnlyOverlayEvents.add(event);
            break;
        case SLIDESHOW:
            _slideshowMonitor.monitorOverlayStarted(event);
            break;
        case SCROLLABLE_FRAME:
            _scrollableFrameMonitor.monitorOverlayStarted(event);
            break;
        case WEBVIEW:
            _webMonitor.monitorOverlayStarted(event);
            break;
        case IMAGE_SEQUENCE:
            _imageSequenceMonitor.monitorOverlayStarted(event);
            break;
        case AUDIO:
            _audioMonitor.monitorOverlayStarted(event);
            break;
        }
    }
    
    /**
     * HYPERLINK has no case, so hyperlink stops are produced only by dispatchOverlayStoppedEvents.
     */
    public void monitorOverlayStopped(TrackEvent event) {
        switch(event.overlayType) {
        case VIDEO:
            _videoMonitor.monitorOverlayStopped(event);
            break;
        case SLIDESHOW:
            _slideshowMonitor.monitorOverlayStopped(event);
            break;
        case SCROLLABLE_FRAME:
            _scrollableFrameMonitor.monitorOverlayStopped(event);
            break;
        case WEBVIEW:
            _webMonitor.monitorOverlayStopped(event);
            break;
        case IMAGE_SEQUENCE:
            _imageSequenceMonitor.monitorOverlayStopped(event);
            break;
        case AUDIO:
            _audioMonitor.monitorOverlayStopped(event);
            break;
        }
    }
    
    public void monitorContentView(TrackEvent event) {
        // Example: same folio and stack, screen moves from 1 to 2. In a horizontal layout this
        // flushes stops, but in any other layout nothing happens. The event's folio and stack ids
        // must be non-null, and in horizontal layouts its screen id too, since equals is called on
        // them.
        if (!_currentPosition.isSameStackAs(event) || (event.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(event))) {
            dispatchOverlayStoppedEvents(event);
            // The position is updated after flushing, so the next view compares against the new
            // stack.
            _currentPosition.setPositionFrom(event);
        }
    }
    
    public void monitorAppClose(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        // A fresh position makes the next overlay start record the position again.
        _currentPosition = new FolioPosition();
    }
    
    public void monitorFolioActivityIsFinishing(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }
    
    /**
     * Each cached hyperlink event is relabelled as FOLIO_OVERLAY_STOP, given the network and
     * orientation of the current event, and dispatched. The list is then cleared so no event is
     * sent twice.
     */
    private void dispatchOverlayStoppedEvents(TrackEvent event) {
        for (TrackEvent e: _startOnlyOverlayEvents) {
            e.eventTypes.clear();
            e.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(e, event);
            _handler.onDispatch(e);
        }
        _startOnlyOverlayEvents.clear();

        // The video monitor is not flushed here.
        _slideshowMonitor.dispatchOverlayStoppedEvents(event);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(event);
        _webMonitor.dispatchOverlayStoppedEvents(event);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(event);
        _audioMonitor.dispatchOverlayStoppedEvents(event);
    }
    
    /**
     * Hyperlinks and any type without a case count as not monitored.
     */
    public boolean isOverlayMonitored(TrackEvent event) {
        switch(event.overlayType) {
        case VIDEO:
            return _videoMonitor.isOverlayMonitored(event.overlayName);
        case SLIDESHOW:
            return _slideshowMonitor.isOverlayMonitored(event.overlayName);
        case SCROLLABLE_FRAME:
            return _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
        case WEBVIEW:
            return _webMonitor.isOverlayMonitored(event.overlayName);
        case IMAGE_SEQUENCE:
            return _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
        case AUDIO:
            return _audioMonitor.isOverlayMonitored(event.overlayName);

        default:
            return false;
        }
    }
    
    /**
     * Types without a monitor, such as hyperlinks, always allow a stop.
     */
    public boolean shouldSendOverlayStop(TrackEvent event) {
        switch(event.overlayType) {
        case VIDEO:
            return _videoMonitor.shouldSendOverlayStop(event.overlayName);
        case SLIDESHOW:
            return _slideshowMonitor.shouldSendOverlayStop(event.overlayName);
        case SCROLLABLE_FRAME:
            return _scrollableFrameMonitor.shouldSendOverlayStop(event.overlayName);
        case WEBVIEW:
            return _webMonitor.shouldSendOverlayStop(event.overlayName);
        case IMAGE_SEQUENCE:
            return _imageSequenceMonitor.shouldSendOverlayStop(event.overlayName);
        case AUDIO:
            return _audioMonitor.shouldSendOverlayStop(event.overlayName);

        default:
            return true;
        }
    }
    
    /**
     * Looks up the triggering overlay by its id in the monitor for its type.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
        switch(event.triggeringOverlayType) {
        case VIDEO:
            return _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
        case HYPERLINK:
            // A hyperlink counts as user initiated only if a cached start event has a name equal
            // to the triggering id. Otherwise control falls through to return null.
            for (TrackEvent t: _startOnlyOverlayEvents) {
                if (t.overlayName != null && t.overlayName.equals(event.triggeringOverlayId))
                    return EngagementType.USER_INITIATED;
            }
            break;
        case SLIDESHOW:
            return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
        case SCROLLABLE_FRAME:
            return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
        case WEBVIEW:
            return _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
        case IMAGE_SEQUENCE:
            return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
        case AUDIO:
            return _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);

        }
        // Null means no engagement was found, or the type has no case.
        return null;
    }
    
    /**
     * Holds the last folio, stack and screen ids. A null folio id marks a position that is not yet
     * set.
     */
    private class FolioPosition {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;
        
        public boolean isSameStackAs(TrackEvent event) {
            // A fresh position holds nulls, so no event matches it until setPositionFrom runs.
            return event.folioFulfillmentId.equals(folioFulfillmentId) && event.stackId.equals(stackId);
        }
        
        public boolean isSameScreenAs(TrackEvent event) {
            // Requires both the same screen and the same stack.
            return event.screenId.equals(screenId) && isSameStackAs(event);
        }
        
        public void setPositionFrom(TrackEvent event) {
            folioFulfillmentId = event.folioFulfillmentId;
            stackId = event.stackId;
            screenId = event.screenId;
        }
        
        public void setPositionIfNeeded(TrackEvent event) {
            if (folioFulfillmentId == null) {
                setPositionFrom(event);
            }
        }
    }
}
