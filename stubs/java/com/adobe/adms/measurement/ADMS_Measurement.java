package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for the analytics SDK's measurement tracker (the members CustomAppMeasurement calls).
 * It sends nothing: every call is accepted and dropped.
 */
public class ADMS_Measurement {

    private static ADMS_Measurement _sharedInstance;

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (_sharedInstance == null) {
            _sharedInstance = new ADMS_Measurement();
        }
        return _sharedInstance;
    }

    public void startActivity(Activity activity) {
    }

    public void stopActivity() {
    }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
    }

    public void setVisitorID(String visitorId) {
    }

    public void setCharSet(String charSet) {
    }

    public void setCurrencyCode(String currencyCode) {
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
    }

    public void setAppState(String appState) {
    }

    public void setEvents(String events) {
    }

    public void setProducts(String products) {
    }

    public void setEvar(int evar, String value) {
    }

    public void setProp(int prop, String value) {
    }

    public void track() {
    }

    public void trackLink(String linkURL, String linkName, String linkType, Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
    }
}
