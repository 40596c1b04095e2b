package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/**
 * Stand-in for the analytics SDK's measurement tracker (the members CustomAppMeasurement calls).
 * It sends nothing: each call writes what it got to the log, a line a call, and is dropped.
 */
public class ADMS_Measurement {

    private static final String TAG = "ADMS_Measurement";

    private static ADMS_Measurement _sharedInstance;

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (_sharedInstance == null) {
            _sharedInstance = new ADMS_Measurement();
        }
        return _sharedInstance;
    }

    public void startActivity(Activity activity) {
        Log.i(TAG, "startActivity(" + activity.getClass().getSimpleName() + ")");
    }

    public void stopActivity() {
        Log.i(TAG, "stopActivity()");
    }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        Log.i(TAG, "configureMeasurement(" + reportSuiteIds + ", " + trackingServer + ")");
    }

    public void setVisitorID(String visitorId) {
        Log.i(TAG, "setVisitorID(" + visitorId + ")");
    }

    public void setCharSet(String charSet) {
        Log.i(TAG, "setCharSet(" + charSet + ")");
    }

    public void setCurrencyCode(String currencyCode) {
        Log.i(TAG, "setCurrencyCode(" + currencyCode + ")");
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
        Log.i(TAG, "setOfflineTrackingEnabled(" + enabled + ")");
    }

    public void setAppState(String appState) {
        Log.i(TAG, "setAppState(" + appState + ")");
    }

    public void setEvents(String events) {
        Log.i(TAG, "setEvents(" + events + ")");
    }

    public void setProducts(String products) {
        Log.i(TAG, "setProducts(" + products + ")");
    }

    public void setEvar(int evar, String value) {
        Log.i(TAG, "setEvar(" + evar + ", " + value + ")");
    }

    public void setProp(int prop, String value) {
        Log.i(TAG, "setProp(" + prop + ", " + value + ")");
    }

    public void track() {
        Log.i(TAG, "track()");
    }

    public void trackLink(String linkURL, String linkName, String linkType, Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        Log.i(TAG, "trackLink(" + linkURL + ", " + linkName + ", " + linkType + ", " + contextData + ", " + variables + ")");
    }
}
