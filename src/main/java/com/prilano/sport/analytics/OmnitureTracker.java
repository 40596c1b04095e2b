/*
 * Forwards each TrackEvent to a CustomAppMeasurement, choosing the action by the event's first
 * type. onDispatch creates the measurement lazily, reapplies the event's own configuration, then
 * starts or stops the measurement activity, hands the event to one of the two monitors, or calls
 * send. The monitors got this object as their handler in the constructor, so events they derive
 * come back through onDispatch. send builds the variable table with getVariables, then records a
 * content view with track and every other event with trackLink.
 */
package com.prilano.sport.analytics;

import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.signal.Signal;

import java.util.Hashtable;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Sends TrackerService's events to the measurement SDK, on TrackerService's thread. The monitors
 * get the events first and dispatch what they derive (app start, install and close, overlay stops,
 * audio events) back here. Content views go out as page views, everything else as links.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent> {

    /**
     * Both monitors keep state across events, which is why this tracker is a singleton.
     */
    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final AnalyticsOverlayTrackingMonitor _overlayMonitor;
    /**
     * Created on the first event, because it needs the application context.
     */
    private CustomAppMeasurement _measurement;

    @Inject
    public OmnitureTracker(AnalyticsAppStartCloseMonitor appStartCloseMonitor, AnalyticsOverlayTrackingMonitor overlayMonitor) {
        _appStartCloseMonitor = appStartCloseMonitor;
        _overlayMonitor = overlayMonitor;
        // Registered here so events the monitors produce later come back through onDispatch and
        // are routed like any other.
        _appStartCloseMonitor.initWithHandler(this);
        _overlayMonitor.initWithHandler(this);
    }

    @Override
    public void onDispatch(TrackEvent event) {
        if (_measurement == null) {
            _measurement = new CustomAppMeasurement(MainApplication.getAppContext());
        }
        // Reapplied on every event, because each event carries its own report suite, server,
        // visitor, character set and currency.
        _measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
        _measurement.setVisitorId(event.visitorId);
        _measurement.setCharSet(event.charSet);
        _measurement.setCurrencyCode(event.currencyCode);

        // Only the first type chooses the branch; any further types only add entries to the
        // "events" variable.
        switch (event.eventTypes.get(0)) {
            case ANALYTICS_ENABLED:
                // Enabled while an activity runs: it counts as started, so the session gets its start.
            case ACTIVITY_START:
                _measurement.startActivity(event.activity);
                _appStartCloseMonitor.monitorActivityStarted(event);
                break;
            case ACTIVITY_STOP:
                _measurement.stopActivity();
                _appStartCloseMonitor.monitorActivityStopped(event);
                break;
            case ACTIVITY_DESTROYED:
                // Only a FolioActivity that is really finishing counts; a destroy caused by a
                // configuration change such as rotation is ignored.
                if ("folioview.FolioActivity".equals(event.activityClassName) && !event.isChangingConfigurations) {
                    _overlayMonitor.monitorFolioActivityIsFinishing(event);
                }
                break;
            // Pause and resume are not sent at all.
            case ACTIVITY_PAUSE:
            case ACTIVITY_RESUME:
                break;
            case APP_CLOSE:
                _overlayMonitor.monitorAppClose(event);
                send(event);
                break;
            case FOLIO_CONTENT_VIEW:
                _overlayMonitor.monitorContentView(event);
                send(event);
                break;
            case FOLIO_OVERLAY_START:
                // An overlay opened from another overlay takes the engagement type the monitor
                // derives from its trigger when there is one; otherwise it keeps its own.
                if (event.triggeringOverlayType != null) {
                    EngagementType engagementType = _overlayMonitor.getEngagementTypeOfTriggeringOverlay(event);
                    if (engagementType != null) {
                        event.engagementType = engagementType;
                    }
                }
                // A start repeated while the overlay is still open is not sent again.
                if (!_overlayMonitor.isOverlayMonitored(event)) {
                    send(event);
                    _overlayMonitor.monitorOverlayStarted(event);
                }
                break;
            case FOLIO_OVERLAY_STOP:
                // A monitored overlay's stop is its cached start, dispatched back here by its monitor.
                if (_overlayMonitor.shouldSendOverlayStop(event)) {
                    send(event);
                } else {
                    _overlayMonitor.monitorOverlayStopped(event);
                }
                break;
            case FOLIO_VIDEO_START:
            case FOLIO_VIDEO_STOP:
            case FOLIO_VIDEO_PAUSE:
            case FOLIO_VIDEO_RESUME:
                // The video monitor returns the event to send, updated from the matching video
                // start.
                send(_overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event));
                break;
            default:
                // All other types, such as downloads, purchases and URL clicks, are sent unchanged
                // with no monitor involved.
                send(event);
                break;
        }
    }

    private void send(TrackEvent event) {
        TrackEventType eventType = event.eventTypes.get(0);
        // Only the hits worth keeping are queued while offline.
        _measurement.setOfflineTrackingEnabled(AnalyticsEventHelper.isPersistedData(eventType.getCode()));

        Hashtable<String, Object> variables = getVariables(event);
        String pageName = AnalyticsEventHelper.getOmniturePageName(event);
        // A content view is a page view: its variables are set on the tracker as state before
        // track(), then cleared again.
        if (eventType == TrackEventType.FOLIO_CONTENT_VIEW) {
            _measurement.setAppState(pageName);
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                setVariable(variable.getKey(), (String) variable.getValue());
            }
            _measurement.track();
            // The tracker keeps what is set on it: clear it so the next page view starts empty.
            for (String name : variables.keySet()) {
                setVariable(name, null);
            }
        } else {
            // Every other event is a link hit with link type "e" when the event has a URL and "o"
            // otherwise; its variables go with the call, not as tracker state.
            _measurement.trackLink(event.url, pageName, event.url != null ? "e" : "o", null, variables);
        }
    }

    private void setVariable(String name, String value) {
        // The number follows the four-letter prefix: "eVar12" gives setEvar(12, ...) and "prop1"
        // gives setProp(1, ...); any other name except "events" is taken as products.
        if (name.startsWith("eVar")) {
            _measurement.setEvar(Integer.parseInt(name.substring(4)), value);
        } else if (name.startsWith("prop")) {
            _measurement.setProp(Integer.parseInt(name.substring(4)), value);
        } else if (name.equals("events")) {
            _measurement.setEvents(value);
        } else {
            _measurement.setProducts(value);
        }
    }

    /**
     * events, products, prop1 (the event context) and eVar1.. in the order below; empty values are left out.
     */
    private Hashtable<String, Object> getVariables(TrackEvent e) {
        // Hashtable rejects null values, which is one reason put skips null and empty values.
        Hashtable<String, Object> variables = new Hashtable<String, Object>();

        StringBuilder events = new StringBuilder();
        for (TrackEventType type : e.eventTypes) {
            // Comma-separated, with purchase complete written as "purchase": types
            // FOLIO_DOWNLOAD_COMPLETE then FOLIO_PURCHASE_COMPLETE give "event30,purchase".
            events.append(events.length() > 0 ? "," : "")
                    .append(type == TrackEventType.FOLIO_PURCHASE_COMPLETE ? "purchase" : "event" + type.getCode());
        }
        put(variables, "events", events);
        put(variables, "products", AnalyticsEventHelper.getProductsString(e));
        put(variables, "prop1", AnalyticsEventHelper.getEventContext(e));

        TrackEventType t = e.eventTypes.get(0);
        // The video length and offset are ints that default to 0, so they are passed only for
        // video events; otherwise null keeps eVar33 and eVar34 out.
        boolean isVideo = t == TrackEventType.FOLIO_VIDEO_START || t == TrackEventType.FOLIO_VIDEO_STOP
                || t == TrackEventType.FOLIO_VIDEO_PAUSE || t == TrackEventType.FOLIO_VIDEO_RESUME;
        // The eVar number is the array index plus one, so the order is what gets reported:
        // publicationId is eVar1, urlDestination eVar27, custom10 eVar44; inserting an entry
        // shifts every later number.
        Object[] eVars = {
                e.publicationId, e.segmentId, e.viewerVersion, e.applicationVersion, e.osVersion,
                e.marketplace, e.distributionChannel, e.viewerType, e.networkStatus, e.orientation,
                e.folioName, e.folioFulfillmentId, e.purchaseType, e.subscriberId, e.subscriberType,
                e.stackId, e.stackTitle, e.adTitle, e.screenId, e.folioLayoutType,
                e.overlayName, e.overlayType, e.engagementType, e.triggeringOverlayId, e.triggeringOverlayType,
                e.url, e.urlDestination, e.productId, e.price, e.currencyCode,
                e.errorType, e.downloadState, isVideo ? e.videoLength : null, isVideo ? e.videoOffset : null,
                e.custom1, e.custom2, e.custom3, e.custom4, e.custom5,
                e.custom6, e.custom7, e.custom8, e.custom9, e.custom10 };
        for (int i = 0; i < eVars.length; i++) {
            put(variables, "eVar" + (i + 1), eVars[i]);
        }
        return variables;
    }

    private static void put(Hashtable<String, Object> variables, String name, Object value) {
        // Enums report their toString, e.g. PurchaseType.SINGLE becomes "Single"; a video length
        // of 0 becomes "0" and is kept, since only null and empty text are dropped.
        String text = value != null ? value.toString() : null;
        if (!Strings.isNullOrEmpty(text)) {
            variables.put(name, text);
        }
    }
}
