/*
 * Wraps the ADMS_Measurement instance obtained from sharedInstance for a context. Each method
 * forwards its arguments unchanged to the matching tracker call, so callers set report suites,
 * variables and events through this class and then send with track or trackLink.
 */
package com.prilano.sport.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class CustomAppMeasurement {
    
    /**
     * Fixed at construction; every method delegates to this single tracker.
     */
    private final ADMS_Measurement _tracker;

    public CustomAppMeasurement(Context context) {
      _tracker = ADMS_Measurement.sharedInstance(context);
    }
    
    /**
     * Paired with stopActivity to mark the span in which an activity is tracked.
     */
    public void startActivity(Activity activity) {
        _tracker.startActivity(activity);
    }
    
    public void stopActivity() {
        _tracker.stopActivity();
    }
    
    public void setProducts(String products) {
        _tracker.setProducts(products);
    }
    
    public void setAppState(String appState) {
        _tracker.setAppState(appState);
    }
    
    public void setEvents (String events) {
        _tracker.setEvents(events);
    }
    
    /**
     * The evar number and value are passed through without range checks.
     */
    public void setEvar(int evar, String value) {
        _tracker.setEvar(evar, value);
    }
    public void setProp(int prop, String value) {
        _tracker.setProp(prop, value);
    }
    public void setVisitorId(String visitorId) {
        _tracker.setVisitorID(visitorId);
    } 
    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        _tracker.configureMeasurement(reportSuiteIds, trackingServer);
    }
    
    public void setCharSet(String charset) {
        _tracker.setCharSet(charset);
    }
    
    public void setCurrencyCode(String currencyCode) {
        _tracker.setCurrencyCode(currencyCode);
    }
    
    public void setOfflineTrackingEnabled(boolean isEnabled) {
        _tracker.setOfflineTrackingEnabled(isEnabled);
    }
    
    public void track() {
        _tracker.track();
    }
    
    /**
     * Passes the context data and event tables along with the link details in one call.
     */
    public void trackLink(String url, String linkName, String linkType, Hashtable<String, Object> contextData, Hashtable<String, Object> eventList) {
        _tracker.trackLink(url, linkName, linkType, contextData, eventList);
    }
}
