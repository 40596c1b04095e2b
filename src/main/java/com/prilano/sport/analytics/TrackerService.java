/*
 * Collects analytics events from activity lifecycle callbacks, folio reading, downloads, overlays,
 * video, URL clicks and purchases, and hands each one to a background HandlerThread that
 * dispatches it to the default tracker through a signal. The enabled state is computed lazily from
 * a preference and two settings, and it is cached until the tracker preference changes. The first
 * check that finds analytics enabled starts the thread, creates the handler and the event signal,
 * and fills the session-wide properties. Each track method builds a TrackEvent with getBasicEvent,
 * which copies those properties plus folio and article state stored earlier by setFolio and
 * setArticleInformation. It then posts the event as a message with what 1, and handleMessage
 * checks enablement again on the worker thread before dispatching.
 */
package com.prilano.sport.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ConfigurationUtils;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.PreferencesService;
import com.prilano.sport.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injector shares a single instance; the constructor registers it as an application-wide
 * lifecycle listener and a preference listener, so all activities report through this object.
 */
@Singleton
public class TrackerService implements Application.ActivityLifecycleCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback {

    /**
     * Broadcasts the recomputed enabled state each time the tracker preference changes; it is
     * created in the constructor, so getTrackerEnabledSignal works before analytics has started.
     */
    private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;
    /**
     * Three states: null means not yet computed, or cleared by setTrackerEnabled, and the next
     * check rereads preferences and settings; true or false is the cached result.
     */
    private Boolean _analyticsEnabled = null;

    /**
     * Set only by trackFolioContentView; getBasicEvent sends it as screenId (0 becomes "0" before
     * any view), and trackFolioOverlayStartedAtCurrentPosition reuses it.
     */
    private int _screenIndex;
    private String _folioName;
    private int _stackIndex;
    /**
     * Article state stored by setArticleInformation and copied into folio-related events by
     * getBasicEvent.
     */
    private LayoutType _folioLayoutType;
    private boolean _isStackAd;
    /**
     * Holds the title with an "AD: " prefix for ads; getBasicEvent sends it as adTitle or as
     * stackTitle depending on _isStackAd.
     */
    private String _contentTitle;
    private String _folioId;
    /**
     * True between a stop of FolioActivity caused by a configuration change and that activity's
     * next resume.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean _folioActivityChangingConfiguration;
    /**
     * Entitlement category from setFolio; getBasicEvent sends it as purchaseType on folio events.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private PurchaseType _entitlementCategory;
    private String _subscriberId;
    private String _subscriberType;
    /**
     * Besides being copied into folio events, getOrientation uses it to adjust the reported
     * orientation for folio-related events.
     */
    private com.prilano.sport.foliomodel.SupportedOrientations _folioSupportedOrientations;

    /**
     * The injector sets these fields after the constructor returns, so the constructor may use
     * only the two services passed to it; _preferenceService and _signalFactory are assigned both
     * ways.
     */
    @Inject  PreferencesService _preferenceService;
    @Inject  SettingsService _settingsService;
    @Inject  DeviceUtils _deviceUtils;
    @Inject  NetworkUtils _networkUtils;
    @Inject  SignalFactory _signalFactory;
    /**
     * Added as the only listener of the event signal, so every dispatched TrackEvent reaches it on
     * the worker thread.
     */
    @Inject  OmnitureTracker _defaultTracker;


    /**
     * Created and started lazily by checkAnalyticsEnabledAndInitIfNeeded on the first enabled
     * check.
     */
    private HandlerThread _thread;
    private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
    /**
     * A non-null handler means the thread, the event signal and the session properties are already
     * initialized; the enabled check uses it as that flag.
     */
    private Handler _handler;

    // Initialized fields:
    private String _reportSuiteId;
    /**
     * Session-wide values filled once by initTrackerServiceProperties; they stay null until
     * analytics is first found enabled, and getBasicEvent copies them into every event.
     */
    private String _trackerServer;
    private String _publicationId;
    private String _segmentId;
    private String _visitorId;
    private String _viewerVersion;
    private String _appVersion;
    private String _osVersions;
    /**
     * The distribution channel comes from the installer package name, and the marketplace comes
     * from the settings marketplace.
     */
    private AnalyticsMarketPlace _distributionChannel;
    private AnalyticsMarketPlace _marketplace;
    private ViewerType _viewerType;
    private String _charSet;
    private String _currencyCode;

    
    /**
     * Registers lifecycle and preference listeners before anything else is set, then creates the
     * status signal; the tracking thread is not started here.
     */
    @Inject
    public TrackerService(
    		PreferencesService preferenceService, 
    		SignalFactory signalFactory) {
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);

        _preferenceService = preferenceService;
        // Lets a change to the tracker preference clear the cached enabled state through
        // onSharedPreferenceChanged.
        _preferenceService.registerOnChangedListener(this);
        _signalFactory = signalFactory;
        _trackerEnabledStatusSignal = _signalFactory.createSignal();
    }

    /**
     * The tracking thread is only started once analytics is enabled.
     * This method returns true if we are enabled.
     */
    private boolean checkAnalyticsEnabledAndInitIfNeeded() {
        boolean trackerEnabled = false;

        // Reads once and caches the result; setTrackerEnabled sets it back to null to force a
        // fresh read here.
        if (_analyticsEnabled == null) {
            _analyticsEnabled = checkAnalyticsEnabled();
        }

        // Three cases: disabled returns false and starts nothing; enabled with a handler returns
        // true; enabled without a handler initializes everything once. A handler kept from an
        // earlier enabled period does not bypass a later false value, because this branch is
        // tested first.
        if (!_analyticsEnabled) {
            // We are disabled - nothing to start.
        } else if (_handler != null) {
            trackerEnabled = true; // We are enabled - the thread is alive - all good!
        } else {
            // We are enabled and we do not have a thread.  Let's start one.
            DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");
            // HandlerThread.getLooper waits until the new thread has prepared its looper, so the
            // handler can be built right after start.
            _thread = new HandlerThread("TrackerService Thread");
            _thread.start();

            Looper serviceLooper = _thread.getLooper();
            // Passing this as the callback routes every message to handleMessage on the worker
            // thread.
            _handler = new Handler(serviceLooper, this);
            // The event signal is created only here, so it exists only after the first enabled
            // check; the default tracker is its sole listener.
            _eventSignal = _signalFactory.createSignal();
            _eventSignal.add(_defaultTracker);
            // Runs once, because _handler is already non-null on later calls; it reads the
            // injected settings and device services, which exist only after member injection.
            initTrackerServiceProperties();
            trackerEnabled = true;
        }

        return trackerEnabled;
    }

    // Preferences
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Matches with contains rather than equals, so any key that includes the tracker key
        // string triggers the update; the value is read under the exact tracker key with a default
        // of false.
        String tracker_key = MainApplication.getAppContext().getString(R.string.tracker_preference_key);
        if (key.contains(tracker_key)) {
            // setTrackerEnabled only clears the cache; getTrackerEnabled then recomputes it,
            // possibly starting the thread, and the result goes to status signal subscribers.
            setTrackerEnabled(sharedPreferences.getBoolean(tracker_key, false));
            _trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
        }
    }

    public Signal<Boolean> getTrackerEnabledSignal() {
        return _trackerEnabledStatusSignal;
    }

    /**
     * Returns false when the opt-in dialog setting is true and the user has not opted in
     * (preference null or false), or when the AccountId setting is missing. Example:
     * ShowOptInDialog true with the preference null gives false; ShowOptInDialog absent with
     * AccountId present gives true even if the preference is false.
     */
    private Boolean checkAnalyticsEnabled()
    {
        Boolean bValue;

        bValue = _preferenceService.getBoolean(R.string.tracker_preference_key);
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        if ((showOptInDialog != null) && (showOptInDialog) && ((bValue == null) || !bValue))
        {
        	return false;
        }
        
        if (_settingsService.getString("Analytics/AccountId") == null)
        {
        	return false;
        }

        return true;
    }

    /**
     * The argument is not stored; it only clears the cache, so the enabled state is always derived
     * again from the preference and settings. A true value also sends an ANALYTICS_ENABLED event,
     * which triggers that recomputation.
     */
    @SuppressWarnings("SameParameterValue")
	protected void setTrackerEnabled(boolean value) {
        _analyticsEnabled = null;

        if (value) {
            trackAnalyticsEnabled();
        }
    }

    /**
     * Runs the check first so the cached value is filled before it is returned; as a side effect
     * this may start the tracking thread.
     */
    public boolean getTrackerEnabled() {
        checkAnalyticsEnabledAndInitIfNeeded();

        return _analyticsEnabled;
    }

    /**
     * Runs on the worker thread and checks enablement again, so an event queued before analytics
     * was turned off is dropped and returns false; only what 1 is handled, and any other value
     * returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;

        // resume initialization, if needed
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            int command = msg.what;

            switch (command) {
                case 1: // TODO: Add constants for magic numbers
                    TrackEvent params = (TrackEvent) msg.obj;
                    _eventSignal.dispatch(params);
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * Fills the session properties from settings, the package manager and device services, each
     * through its setter.
     */
    private void initTrackerServiceProperties() {
        AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
        String reportSuiteId = _settingsService.getString("Analytics/AccountId");

        // setReportSuiteId adds its fixed prefix in both branches; a missing account id becomes ""
        // and leaves only the prefix, while " abc " is trimmed to "abc".
        if(reportSuiteId != null) {
            setReportSuiteId(reportSuiteId.trim());
        } else {
            setReportSuiteId("");
        }

        // Without a SegmentId setting the segment id stays null in events.
        String segmentId = _settingsService.getString("Analytics/SegmentId");
        if (segmentId != null) {
            setSegmentId(segmentId.trim());
        }

        Context context = MainApplication.getAppContext();

        // If the Analytics/PublicationId setting isn't present, fall back to using the package name.
        String publicationId = _settingsService.getString("Analytics/PublicationId");

        // Uses the app's package name when the PublicationId setting is absent.
        if (publicationId == null) {
            publicationId = context.getPackageName();
        }

        setPublicationId(publicationId.trim());

        // The installer name can be null when the installer is unknown; getDistributionChannel
        // maps it either way.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        AnalyticsMarketPlace distributionChannel = AnalyticsMarketPlace.getDistributionChannel(installerPackageName);

        // The viewer type records whether ConfigurationUtils sees this as a development build.
        if (ConfigurationUtils.isDevelopmentBuild(context)) {
            setViewerType(ViewerType.DEVELOPMENT);
        } else {
            setViewerType(ViewerType.DISTRIBUTION);
        }

        setAppVersion(_deviceUtils.getMarketingVersion());
        // Concatenating with "" converts the release value into a String.
        setOsVersion("" + Build.VERSION.RELEASE);
        setDistributionChannel(distributionChannel);
        setMarketplace(marketplace);
        setViewerVersion(MainApplication.VIEWER_VERSION);
        setVisitorId(_deviceUtils.getDeviceId());
        // Fixed charset and currency; purchase and custom events replace the currency code with
        // one from their price data.
        setCharSet("UTF-8");
        setCurrencyCode("USD");
        setTrackerServer("dps.sc.omtrdc.net");
    }

    /**
     * Refreshes network info first so the event's networkStatus reflects current connectivity,
     * then attaches the activity that MainApplication reports as current.
     */
    private boolean trackAnalyticsEnabled() {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            _networkUtils.updateNetworkInfo();

            TrackEvent params = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
            params.activity = MainApplication.getCurrentActivity();
            params.activityClassName = params.activity.getLocalClassName();

            Message msg = _handler.obtainMessage(1, params); // TODO: define constants for magic numbers
            result = _handler.sendMessage(msg);
        }

        return result;
    }

    /**
     * Also refreshes network info; with a null activity no event is built and the method returns
     * false.
     */
    private boolean trackActivityStarted(Activity activity) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            _networkUtils.updateNetworkInfo();

            if (activity != null) {
                TrackEvent params = getBasicEvent(TrackEventType.ACTIVITY_START);
                params.activity = activity;
                params.activityClassName = activity.getLocalClassName();

                Message msg = _handler.obtainMessage(1, params); // TODO: define constants for magic numbers
                result = _handler.sendMessage(msg);
            }
        }

        return result;
    }

    /**
     * Unlike the start event, pause and resume do not call updateNetworkInfo before reading
     * isOnline.
     */
    private boolean trackActivityPaused(Activity activity) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {

            TrackEvent params = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
            params.activity = activity;
            params.activityClassName = activity.getLocalClassName();

            Message msg = _handler.obtainMessage(1, params); // TODO: define constants for magic numbers
            result = _handler.sendMessage(msg);
        }
        return result;
    }

    private boolean trackActivityResumed(Activity activity) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {

            TrackEvent params = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
            params.activity = activity;
            params.activityClassName = activity.getLocalClassName();

            Message msg = _handler.obtainMessage(1, params); // TODO: define constants for magic numbers
            result = _handler.sendMessage(msg);
        }

        return result;
    }

    /**
     * Stop and destroy events carry only the class name and the configuration-change flag; no
     * activity reference is stored on the event.
     */
    private boolean trackActivityStopped(String activityName, boolean changingConfigurations) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicEvent(TrackEventType.ACTIVITY_STOP);
            params.activityClassName = activityName;
            params.isChangingConfigurations = changingConfigurations;

            Message msg = _handler.obtainMessage(1, params); // TODO: define constants for magic numbers
            result = _handler.sendMessage(msg);
        }

        return result;
    }

    private boolean trackActivityDestroyed(String activityName, boolean changingConfigurations) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
            params.activityClassName = activityName;
            params.isChangingConfigurations = changingConfigurations;

            Message msg = _handler.obtainMessage(1, params); // TODO: define constants for magic numbers
            result = _handler.sendMessage(msg);
        }

        return result;
    }

    /**
     * Maps the current rotation relative to the device's natural orientation. Example: natural
     * portrait with ROTATION_90 gives LANDSCAPE, or LANDSCAPE_FLIPPED on flagged devices; natural
     * landscape with ROTATION_90 gives PORTRAIT. A rotation or natural orientation not matched
     * below stays OTHER.
     */
    private AnalyticsOrientation getOrientation(Boolean isFolioEvent) {
        AnalyticsOrientation orientation = AnalyticsOrientation.OTHER;

        int deviceCurrentOrientation = _deviceUtils.getCurrentRotation();
        Orientation deviceNormalOrientation = _deviceUtils.getDefaultOrientation();
        
        boolean needOrientationFlip = false;
        // Devices from one manufacturer, minus the two listed models, get their 90 and 270 results
        // swapped, but only when the natural orientation is portrait.
        if (Build.MANUFACTURER.equals("Amazon") && ! Build.MODEL.equals("Kindle Fire") && ! Build.MODEL.equals("KFOT")) {
            needOrientationFlip = true;
        }
        
        if(deviceNormalOrientation == Orientation.PORTRAIT) {
            switch (deviceCurrentOrientation) {
                case Surface.ROTATION_0:
                    orientation = AnalyticsOrientation.PORTRAIT;
                    break;

                case Surface.ROTATION_90:
                    orientation = ( needOrientationFlip ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE );
                    break;

                case Surface.ROTATION_180:
                    orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;

                case Surface.ROTATION_270:
                    orientation = ( needOrientationFlip ? AnalyticsOrientation.LANDSCAPE : AnalyticsOrientation.LANDSCAPE_FLIPPED );
                    break;
            }
        } else if (deviceNormalOrientation == Orientation.LANDSCAPE) {
            switch (deviceCurrentOrientation) {
                case Surface.ROTATION_0:
                    orientation = AnalyticsOrientation.LANDSCAPE;
                    break;

                case Surface.ROTATION_90:
                    orientation = AnalyticsOrientation.PORTRAIT;
                    break;

                case Surface.ROTATION_180:
                    orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;

                case Surface.ROTATION_270:
                    orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
            }
        }

        // For folio events the computed value is passed with the folio's supported orientations to
        // AnalyticsEventHelper, which gives the final result.
        if (isFolioEvent) {
            orientation = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, orientation);
        }

        return orientation;
    }

    /**
     * Common posting path; it checks enablement again even when callers already have, and it
     * returns what Handler.sendMessage reports.
     */
    private boolean sendTrackEvent(TrackEvent params) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            Message msg = _handler.obtainMessage(1, params); // TODO: define constants for magic numbers
            result = _handler.sendMessage(msg);
        }
        return result;
    }

    /**
     * Takes a snapshot of the session fields and the current network status on the calling thread;
     * folio, screen, stack and article fields are added only for event types that TrackEventType
     * marks as folio related.
     */
    TrackEvent getBasicEvent(TrackEventType eventType) {
        TrackEvent params = new TrackEvent(eventType);

        Boolean isFolioEvent = TrackEventType.isFolioRelatedEvent(eventType);

        params.publicationId = _publicationId;
        params.segmentId = _segmentId;
        params.visitorId = _visitorId;
        params.viewerVersion = _viewerVersion;
        params.applicationVersion = _appVersion;
        params.osVersion = _osVersions;
        params.marketplace = _marketplace;
        params.distributionChannel = _distributionChannel;
        params.viewerType = _viewerType;
        params.currencyCode = _currencyCode;
        params.charSet = _charSet;
        params.reportSuiteId = _reportSuiteId;
        params.trackerServer = _trackerServer;
        params.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
        params.orientation = getOrientation(isFolioEvent);

        if (isFolioEvent) {
            // Indexes are sent as strings, for example stack index 3 becomes "3".
            params.stackId = String.valueOf(_stackIndex);
            params.folioFulfillmentId = _folioId;
            params.folioName = _folioName;
            params.screenId = String.valueOf(_screenIndex);
            params.purchaseType = _entitlementCategory;
            params.subscriberId = _subscriberId;
            params.subscriberType = _subscriberType;
            params.contentTitle = _contentTitle;
            params.folioLayoutType = _folioLayoutType;
            params.folioSupportedOrientations = _folioSupportedOrientations;

            // The content title goes into adTitle or stackTitle, never into both.
            if (_isStackAd) {
                params.adTitle = _contentTitle;
            } else {
                params.stackTitle = _contentTitle;
            }
        }

        return params;
    }

    /**
     * Adds overlay identity and defaults the engagement to user initiated;
     * trackFolioOverlayStarted replaces that with its own argument.
     */
    TrackEvent getBasicOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType) {
        TrackEvent event = getBasicEvent(eventType);

        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.engagementType = EngagementType.USER_INITIATED;

        return event;
    }

    // Lite Accessors
    public void setPublicationId(String publicationId) { _publicationId = publicationId; }
    public void setSegmentId(String segmentId) { _segmentId = segmentId; }
    public void setVisitorId(String visitorId) { _visitorId = visitorId; }
    /**
     * Stores the version's toString form.
     */
    public void setViewerVersion(Version version) { _viewerVersion = version.toString(); }
    public void setAppVersion(String appVersion) { _appVersion = appVersion; }
    public void setOsVersion(String osVersions) { _osVersions = osVersions; }
    public void setDistributionChannel(AnalyticsMarketPlace distributionChannel) { _distributionChannel = distributionChannel; }
    public void setMarketplace(AnalyticsMarketPlace marketplace) { _marketplace = marketplace; }
    public void setViewerType(ViewerType viewerType) { _viewerType = viewerType; }
    public void setCharSet(String charSet) { _charSet = charSet; }
    public void setCurrencyCode(String currencyCode) { _currencyCode = currencyCode; }
    /**
     * Always begins with the fixed literal and appends a comma plus the id only when it is
     * non-empty. Example: "abc" gives "REPORT_SUITE_ID,abc", while null or "" gives
     * "REPORT_SUITE_ID".
     */
    public void setReportSuiteId(String reportSuiteId) {

        _reportSuiteId = "REPORT_SUITE_ID";

        if (reportSuiteId != null && reportSuiteId.length() > 0) {
            _reportSuiteId += "," + reportSuiteId;
        }
    }
    public void setTrackerServer(String trackerServer) { _trackerServer = trackerServer; }

    /**
     * Stores folio context for later folio-related events without sending anything; values stay
     * until the next call.
     */
    public void setFolio(String folioFulfillmentId, String folioName, PurchaseType entitlementCategory, String subscriberId, String subscriberType, SupportedOrientations supportedOrientations) {
        _folioId = folioFulfillmentId;
        _folioName = folioName;
        _entitlementCategory = entitlementCategory;
        _subscriberId = subscriberId;
        _subscriberType = subscriberType;
        _folioSupportedOrientations = supportedOrientations;
    }

    /**
     * Ads get an "AD: " prefix, so a title "Spring" on an ad is stored as "AD: Spring"; isStackAd
     * is unboxed, so it must not be null.
     */
    public void setArticleInformation(String title, Boolean isStackAd, int stackIndex, LayoutType article_type) {

        if (isStackAd) {
            _contentTitle = "AD: " + title;
        } else {
            _contentTitle = title;
        }

        _isStackAd = isStackAd;
        _stackIndex = stackIndex;
        _folioLayoutType = article_type;
    }

    /**
     * Stores the screen index before building the event so getBasicEvent copies it, then adds a
     * second event type chosen by _isStackAd.
     */
    public boolean trackFolioContentView(int screenIndex) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            _screenIndex = screenIndex;
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);
            if (_isStackAd) {
                params.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
            } else {
                params.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
            }

            result = sendTrackEvent(params);
        }

        return result;
    }

    /**
     * Delegates with nulls for the 13 extra arguments: screen id, stack id, stack name and the ten
     * custom fields.
     */
    public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioName, String price, String priceAmountMicros, String currencyCode) {
        return trackFolioPurchaseExtra(eventType, purchaseType, productId, folioFulfillmentId, folioName, price, priceAmountMicros, currencyCode,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null);
    }

    /**
     * Overwrites the folio fields that getBasicEvent may have set with the given arguments,
     * including nulls.
     */
    @SuppressWarnings("SameParameterValue")
	public boolean trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioFulfillmentId, String folioName, String price,
                                           String priceAmountMicros, String currencyCode,
                                           String screenId, String folioStackId, String folioStackName,
                                           String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicEvent(eventType);

            params.purchaseType = purchaseType;
            params.productId = productId;
            params.screenId = screenId;
            params.stackId = folioStackId;
            params.stackTitle = folioStackName;
            params.folioFulfillmentId = folioFulfillmentId;
            params.folioName = folioName;

            // With both micros and a currency code present, price comes from micros and the given
            // code; if either is null or empty, both are parsed from the formatted price string
            // instead.
            if (Strings.isNullOrEmpty(priceAmountMicros) || Strings.isNullOrEmpty(currencyCode)) {
                params.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
                params.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
            } else {
                params.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
                params.currencyCode = currencyCode;
            }

            params.custom1 = custom1;
            params.custom2 = custom2;
            params.custom3 = custom3;
            params.custom4 = custom4;
            params.custom5 = custom5;
            params.custom6 = custom6;
            params.custom7 = custom7;
            params.custom8 = custom8;
            params.custom9 = custom9;
            params.custom10 = custom10;

            result = sendTrackEvent(params);
        }

        return result;
    }

    /**
     * Always derives price and currency from the formatted price string.
     */
    public boolean trackCustom(TrackEventType eventType, String productId, String folioName, String price,
            String screenId, String folioStackId, String folioStackName,
            String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
        	TrackEvent params = getBasicEvent(eventType);
        	
            params.productId = productId;
            params.screenId = screenId;
            params.stackId = folioStackId;
            params.stackTitle = folioStackName;
            params.folioName = folioName;

            params.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
            params.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);

            params.custom1 = custom1;
            params.custom2 = custom2;
            params.custom3 = custom3;
            params.custom4 = custom4;
            params.custom5 = custom5;
            params.custom6 = custom6;
            params.custom7 = custom7;
            params.custom8 = custom8;
            params.custom9 = custom9;
            params.custom10 = custom10;
            
            result = sendTrackEvent(params);
        }

        return result;
    }
    
    /**
     * Needs a non-empty fulfillment id; otherwise nothing is sent and the method returns false.
     */
    public boolean trackFolioDownloadStarted(String folioFulfillmentId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType) {
        boolean result = false;

        if ((checkAnalyticsEnabledAndInitIfNeeded()) && (folioFulfillmentId != null) && (!folioFulfillmentId.isEmpty())) {
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
            params.folioFulfillmentId = folioFulfillmentId;
            params.folioName = folioName;
            params.purchaseType = purchaseType;
            params.subscriberId = subscriberId;
            params.subscriberType = subscriberType;

            result = sendTrackEvent(params);
        }

        return result;
    }

    /**
     * Needs both a folio and an error type; the folio name comes from the folio's issue id and the
     * purchase type from its download entitlement type.
     */
    public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded() && (folio != null) && (errorType != null)) {
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
            params.folioFulfillmentId = folio.getId();
            params.folioName = folio.getIssueId();
            params.errorType = errorType;
            params.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
            params.subscriberId = folio.getSubscriberId();
            params.subscriberType = folio.getSubscriberType();



            result = sendTrackEvent(params);
        }

        return result;
    }

    public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded() && (folio != null) && (errorType != null)) {
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);
            params.folioFulfillmentId = folio.getId();
            params.folioName = folio.getIssueId();
            params.errorType = errorType;
            params.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
            params.subscriberId = folio.getSubscriberId();
            params.subscriberType = folio.getSubscriberType();

            result = sendTrackEvent(params);
        }

        return result;
    }

    /**
     * Sends only the fulfillment id on top of the basic fields, and only when that id is
     * non-empty.
     */
    public boolean trackFolioDownloadResume(String folioFulfillmentId) {
        boolean result = false;

        if ((checkAnalyticsEnabledAndInitIfNeeded()) && (folioFulfillmentId != null) && (!folioFulfillmentId.isEmpty())) {
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
            params.folioFulfillmentId = folioFulfillmentId;

            result = sendTrackEvent(params);
        }

        return result;
    }

    public boolean trackFolioDownloadCancelled(Folio folio) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded() && (folio != null)) {
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
            params.folioFulfillmentId = folio.getId();
            params.folioName = folio.getIssueId();
            params.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
            params.subscriberId = folio.getSubscriberId();
            params.subscriberType = folio.getSubscriberType();

            result = sendTrackEvent(params);        
        }

        return result;
    }

    public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState downloadPathingState) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded() && (folio != null)) {
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
            params.folioFulfillmentId = folio.getId();
            params.folioName = folio.getIssueId();
            params.downloadState = downloadPathingState;
            params.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
            params.subscriberId = folio.getSubscriberId();
            params.subscriberType = folio.getSubscriberType();
            
            result = sendTrackEvent(params);
        }

        return result;
    }

    public boolean trackFolioDownloadCompleted(String folioFulfillmentId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType) {
        boolean result = false;
        
        if ((checkAnalyticsEnabledAndInitIfNeeded()) && (folioFulfillmentId != null) && (!folioFulfillmentId.isEmpty())) {
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
            params.folioFulfillmentId = folioFulfillmentId;
            params.folioName = folioName;
            params.purchaseType = purchaseType;
            params.subscriberId = subscriberId;
            params.subscriberType = subscriberType;

            result = sendTrackEvent(params);
        }

        return result;
    }

    @SuppressWarnings("UnusedParameters")
	public boolean trackFolioOverlayView(String overlayId, OverlayType overlayType, int stackIndex, int screenIndex) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {

        }

        return result;
    }

    /**
     * Uses the stored stack and screen indexes with user-initiated engagement and no triggering
     * overlay.
     */
    public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType) {
    	return trackFolioOverlayStarted(overlayId, overlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
    }
    
    /**
     * Replaces the default engagement type and stack/screen values set by getBasicOverlayEvent
     * with the given arguments.
     */
    public boolean trackFolioOverlayStarted(String overlayId, OverlayType overlayType, int stackIndex, int screenIndex, EngagementType engagementType, String triggeringOverlayId, OverlayType triggeringOverlayType ) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayId, overlayType);
            params.stackId = String.valueOf(stackIndex);  
            params.screenId = String.valueOf(screenIndex);
            params.engagementType = engagementType; 
            params.triggeringOverlayId = triggeringOverlayId;
            params.triggeringOverlayType = triggeringOverlayType;
            
            result = sendTrackEvent(params);
        }

        return result;
    }

    public boolean trackFolioOverlayStopped(String overlayId, OverlayType overlayType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayId, overlayType);
            result = sendTrackEvent(params);
        }

        return result;
    }

    /**
     * Milliseconds are converted to whole seconds by integer division, so 90500 ms gives 90.
     */
    public void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex, int videoDurationMs, int videoOffsetMs) {

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO);
            params.stackId = String.valueOf(stackIndex);
            params.screenId = String.valueOf(screenIndex);
            params.videoLength = videoDurationMs / 1000;
            params.videoOffset = videoOffsetMs / 1000;

            sendTrackEvent(params);
        }
    }

    public void trackFolioVideoOverlayStopped(String overlayId, int stackIndex, int screenIndex, int videoOffsetMs) {

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayId, OverlayType.VIDEO);
            params.stackId = String.valueOf(stackIndex);
            params.screenId = String.valueOf(screenIndex);
            params.videoOffset = videoOffsetMs / 1000;

            sendTrackEvent(params);
        }
    }

    public void trackFolioVideoOverlayPaused(String overlayId, int stackIndex, int screenIndex, int videoOffsetMs) {

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayId, OverlayType.VIDEO);
            params.stackId = String.valueOf(stackIndex);
            params.screenId = String.valueOf(screenIndex);
            params.videoOffset = videoOffsetMs / 1000;

            sendTrackEvent(params);
        }
    }

    public void trackFolioVideoOverlayResumed(String overlayId, int stackIndex, int screenIndex, int videoOffsetMs) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayId, OverlayType.VIDEO);
            params.stackId = String.valueOf(stackIndex);
            params.screenId = String.valueOf(screenIndex);
            params.videoOffset = videoOffsetMs / 1000;

            sendTrackEvent(params);
        }
    }

    public boolean trackURLClicks(String url, UrlDestination urlDestination, String overlayName, OverlayType overlayType) {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            // An APPLICATION overlay type gives the app URL event; any other type, including null,
            // gives the folio URL event.
            TrackEventType eventType = overlayType == OverlayType.APPLICATION ? TrackEventType.APP_URL_CLICK : TrackEventType.FOLIO_URL_CLICK;

            TrackEvent params = getBasicEvent(eventType);
            params.url = url;
            params.urlDestination = urlDestination;
            params.overlayName = overlayName;
            params.overlayType = overlayType;

            result = sendTrackEvent(params);
        }
        
        return result;
    }

    public boolean trackFolioEndOfArticleReached() {
        boolean result = false;

        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            TrackEvent params = getBasicEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED);
            result = sendTrackEvent(params);
        }

        return result;
    }

    /**
     * True only from a configuration-change stop of FolioActivity until its next resume.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration() {
        return _folioActivityChangingConfiguration;
    }

    // Lifecycle Callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    /**
     * Passes the name and flag instead of the activity, matching what trackActivityDestroyed
     * accepts.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        trackActivityPaused(activity);
    }

    /**
     * Local class names are relative to the app package, so this matches FolioActivity in the
     * folioview subpackage.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        trackActivityResumed(activity);

        // Clears the flag once the folio activity is back in the foreground.
        if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
            _folioActivityChangingConfiguration = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        trackActivityStarted(activity);
    }

    /**
     * Records whether FolioActivity is stopping because of a configuration change, which lets
     * callers tell a recreation from a real exit.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());

        if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
        }
    }
}
