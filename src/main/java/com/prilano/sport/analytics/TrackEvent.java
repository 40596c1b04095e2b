/*
 * Holds one analytics event as public, mutable fields that producers fill and consumers read
 * directly. The constructor puts the event's own type first in eventTypes, and consumers read
 * index 0 without checking, so the list must never be empty. The two factory methods copy an event
 * under a new type, either only the fields common to every event or every field through clone.
 */
package com.prilano.sport.analytics;

import android.app.Activity;

import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.parser.OverlayType;

import java.util.ArrayList;
import java.util.List;

/**
 * One analytics event as TrackerService builds it and the monitors and OmnitureTracker read it.
 * The first entry of eventTypes is the event itself; further entries add events sent with it.
 */
public class TrackEvent implements Cloneable {
    /**
     * Every type listed here is reported in the "events" variable, so adding a type to an existing
     * event sends an extra event with it.
     */
    public List<TrackEventType> eventTypes = new ArrayList<TrackEventType>();

    /**
     * Only meaningful for activity events; duplicateEventWithBasicProperties does not copy it.
     */
    public Activity activity;
    public String activityClassName;
    /**
     * Lets consumers tell a destroy caused by a configuration change from a real finish.
     */
    public boolean isChangingConfigurations;

    // Shared by every event
    public String publicationId;
    public String segmentId;
    public String visitorId;
    public String viewerVersion;
    public String applicationVersion;
    public String osVersion;
    public AnalyticsMarketPlace marketplace;
    public AnalyticsMarketPlace distributionChannel;
    public ViewerType viewerType;
    public String currencyCode;
    public String charSet;
    public String reportSuiteId;
    public String trackerServer;
    public NetworkStatus networkStatus;
    public AnalyticsOrientation orientation;

    // Folio and reading position
    public String folioFulfillmentId;
    public String folioName;
    public String stackId;
    public String screenId;
    public String contentTitle;
    public String stackTitle;
    public String adTitle;
    public LayoutType folioLayoutType;
    public SupportedOrientations folioSupportedOrientations;
    public PurchaseType purchaseType;
    public String subscriberId;
    public String subscriberType;

    // Overlays, video and links
    public String overlayName;
    public OverlayType overlayType;
    public EngagementType engagementType;
    public String triggeringOverlayId;
    public OverlayType triggeringOverlayType;
    /**
     * Both default to 0; OmnitureTracker reports them only for video events.
     */
    public int videoLength;
    public int videoOffset;
    public String url;
    public UrlDestination urlDestination;

    // Purchases and downloads
    public String productId;
    public String price;
    /**
     * Defaults to one unit; a copy made by duplicateEventWithBasicProperties gets this default
     * again.
     */
    public int units = 1;
    public AnalyticsFolioDownloadErrorType errorType;
    public AnalyticsFolioDownloadPathingState downloadState;

    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;

    public TrackEvent(TrackEventType eventType) {
        eventTypes.add(eventType);
    }

    public String getName() {
        return eventTypes.get(0).getName();
    }

    /**
     * A new event of the given type carrying only the fields shared by every event.
     */
    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent event, TrackEventType eventType) {
        // Only the shared fields are copied; everything else keeps its default (null, false or 0,
        // with units at 1), including activity.
        TrackEvent copy = new TrackEvent(eventType);
        copy.publicationId = event.publicationId;
        copy.segmentId = event.segmentId;
        copy.visitorId = event.visitorId;
        copy.viewerVersion = event.viewerVersion;
        copy.applicationVersion = event.applicationVersion;
        copy.osVersion = event.osVersion;
        copy.marketplace = event.marketplace;
        copy.distributionChannel = event.distributionChannel;
        copy.viewerType = event.viewerType;
        copy.currencyCode = event.currencyCode;
        copy.charSet = event.charSet;
        copy.reportSuiteId = event.reportSuiteId;
        copy.trackerServer = event.trackerServer;
        copy.networkStatus = event.networkStatus;
        copy.orientation = event.orientation;
        return copy;
    }

    /**
     * A copy of every field, with the given type as its only event type.
     */
    public static TrackEvent duplicateEventWithAllProperties(TrackEvent event, TrackEventType eventType) {
        try {
            // Object.clone is shallow, so the copy would share the eventTypes list; the next line
            // gives it its own list, so further types of the original are dropped and changing the
            // copy's list leaves the original alone.
            TrackEvent copy = (TrackEvent) event.clone();
            copy.eventTypes = new ArrayList<TrackEventType>();
            copy.eventTypes.add(eventType);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
