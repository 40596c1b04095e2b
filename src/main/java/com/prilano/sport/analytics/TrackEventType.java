/*
 * Lists the analytics event kinds with fixed numeric codes, running 1 to 42 in declaration order.
 * OmnitureTracker sends each code as "event<code>" in the events variable and uses it to decide
 * offline queueing, so changing a code changes what is reported. The folio-related flag marks
 * events tied to the folio being read, and isFolioRelatedEvent exposes it.
 */
package com.prilano.sport.analytics;

/**
 * The analytics events. Each has the numeric code AnalyticsEventHelper works with, the name used
 * in page names, a short name of at most 10 bytes for the event context, and whether it belongs
 * to the folio being read.
 */
public enum TrackEventType {
    ACTIVITY_START(1, "Activity Start", "ActStart", false),
    APP_START(2, "App Start", "AppStart", false),
    APP_CLOSE(3, "App Close", "AppClose", false),
    ACTIVITY_STOP(4, "Activity Stop", "ActStop", false),
    ACTIVITY_PAUSE(5, "Activity Pause", "ActPause", false),
    ACTIVITY_RESUME(6, "Activity Resume", "ActResume", false),
    ACTIVITY_DESTROYED(7, "Activity Destroyed", "ActDestroy", false),
    CUSTOM_EVENT1(8, "Custom Event 1", "Custom1", true),
    CUSTOM_EVENT2(9, "Custom Event 2", "Custom2", true),
    CUSTOM_EVENT3(10, "Custom Event 3", "Custom3", true),
    CUSTOM_EVENT4(11, "Custom Event 4", "Custom4", true),
    CUSTOM_EVENT5(12, "Custom Event 5", "Custom5", true),
    CUSTOM_EVENT6(13, "Custom Event 6", "Custom6", true),
    CUSTOM_EVENT7(14, "Custom Event 7", "Custom7", true),
    CUSTOM_EVENT8(15, "Custom Event 8", "Custom8", true),
    CUSTOM_EVENT9(16, "Custom Event 9", "Custom9", true),
    CUSTOM_EVENT10(17, "Custom Event 10", "Custom10", true),
    /**
     * Reported as "event18", and the only type OmnitureTracker sends as a page view.
     */
    FOLIO_CONTENT_VIEW(18, "Content View", "CntView", true),
    FOLIO_AD_VIEW(19, "Ad View", "AdView", true),
    FOLIO_EDIT_VIEW(20, "Editorial View", "EditView", true),
    FOLIO_OVERLAY_START(21, "Overlay Start", "OvlStart", true),
    FOLIO_OVERLAY_STOP(22, "Overlay Stop", "OvlStop", true),
    FOLIO_URL_CLICK(23, "URL Click", "UrlClick", true),
    APP_URL_CLICK(24, "App URL Click", "AppUrl", false),
    FOLIO_ARTICLE_END_REACHED(25, "Article End Reached", "ArtEnd", true),
    FOLIO_DOWNLOAD_START(26, "Download Start", "DlStart", false),
    FOLIO_DOWNLOAD_PAUSE(27, "Download Pause", "DlPause", false),
    FOLIO_DOWNLOAD_RESUME(28, "Download Resume", "DlResume", false),
    FOLIO_DOWNLOAD_CANCEL(29, "Download Cancel", "DlCancel", false),
    FOLIO_DOWNLOAD_COMPLETE(30, "Download Complete", "DlComplete", false),
    FOLIO_DOWNLOAD_FAIL(31, "Download Fail", "DlFail", false),
    FOLIO_PURCHASE_START(32, "Purchase Start", "BuyStart", false),
    /**
     * OmnitureTracker reports this type as "purchase" rather than "event33".
     */
    FOLIO_PURCHASE_COMPLETE(33, "Purchase Complete", "BuyDone", false),
    FOLIO_DOWNLOAD_RECOVERABLE_ERROR(34, "Download Recoverable Error", "DlError", false),
    FOLIO_VIDEO_START(35, "Video Start", "VidStart", true),
    FOLIO_VIDEO_STOP(36, "Video Stop", "VidStop", true),
    FOLIO_VIDEO_PAUSE(37, "Video Pause", "VidPause", true),
    FOLIO_VIDEO_RESUME(38, "Video Resume", "VidResume", true),
    AUDIO_STARTED(39, "Audio Start", "AudStart", true),
    AUDIO_STOPPED(40, "Audio Stop", "AudStop", true),
    /**
     * OmnitureTracker handles this like ACTIVITY_START, so the session gets its start.
     */
    ANALYTICS_ENABLED(41, "Analytics Enabled", "Enabled", false),
    APP_INSTALL(42, "App Install", "AppInstall", false);

    private final int _code;
    private final String _name;
    private final String _shortName;
    private final boolean _isFolioRelated;

    /**
     * "ActDestroy", "DlComplete" and "AppInstall" already use all 10 characters, so a new short
     * name must not be longer.
     */
    TrackEventType(int code, String name, String shortName, boolean isFolioRelated) {
        _code = code;
        _name = name;
        _shortName = shortName;
        _isFolioRelated = isFolioRelated;
    }

    public int getCode() {
        return _code;
    }

    public String getName() {
        return _name;
    }

    public String getShortEventName() {
        return _shortName;
    }

    /**
     * Returns false for null instead of throwing.
     */
    public static boolean isFolioRelatedEvent(TrackEventType eventType) {
        return eventType != null && eventType._isFolioRelated;
    }
}
