/*
 * Tracks which activities are running so it can send app start, install and close events to one
 * handler. Call initWithHandler first; until then both monitor methods do nothing. Each start
 * records the activity's class name, and the first start after init or after a close sends
 * APP_START, plus APP_INSTALL once if the "appInstalled" preference is unset. A stop removes the
 * name, and when the list empties outside a configuration change, APP_CLOSE is sent and the next
 * start sends APP_START again.
 */
package com.prilano.sport.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppStartCloseMonitor
{
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    private Signal.Handler<TrackEvent> _handler = null;

    //  List to keep track of started activities
    private List<String> _startedActivities;

    // Set when the next activity start should dispatch the app start event.
    private boolean _shouldDispatchStartupEvent;

    @Inject
    public AnalyticsAppStartCloseMonitor()
    {
    }

    public void initWithHandler(Signal.Handler<TrackEvent> handler)
    {
        // Only the first call takes effect; later calls keep the first handler and the existing
        // list.
        if (_handler == null)
        {
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    public void monitorActivityStarted(TrackEvent trackEvent)
    {
        if (_handler != null)
        {
            // Duplicates are kept, so two running instances of one activity class need two stops
            // before the list empties.
            _startedActivities.add(trackEvent.activityClassName);

            if (_shouldDispatchStartupEvent)
            {
                trackEvent.activity.getCacheDir();

                TrackEvent startupEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_START);
                _handler.onDispatch(startupEvent);

                if (isFreshInstall())
                {
                    TrackEvent installEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(installEvent);
                    persistInstalledFlag();
                }

                // Cleared so that later starts in the same session only add to the list.
                _shouldDispatchStartupEvent = false; // reset the flag
            }
        }
    }

    /**
     * Returns the live list itself, which is null before initWithHandler.
     */
    public List<String> getStartedActivitiesList()
    {
        return _startedActivities;
    }

    /*
     * @return true if the installed flag is not yet set in the shared preferences
     */
    private boolean isFreshInstall()
    {
        SharedPreferences appSharedPreferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        return !appSharedPreferences.getBoolean("appInstalled", false);
    }

    /*
     * Stores the installed flag in the shared preferences.
     */
    private void persistInstalledFlag()
    {
        SharedPreferences appSharedPreferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSharedPreferences.edit();
        editor.putBoolean("appInstalled", true);
        // apply updates the in-memory preferences at once, so a later isFreshInstall check already
        // sees true.
        editor.apply();
    }

    public void monitorActivityStopped(TrackEvent trackEvent)
    {
        // A stop for a name that was never added dispatches nothing. In a configuration change the
        // name is still removed but no close is sent, so the recreated activity's start finds the
        // flag still false and sends no second APP_START.
        if (_handler != null
                && _startedActivities.remove(trackEvent.activityClassName)
                && !trackEvent.isChangingConfigurations
                && _startedActivities.size() == 0)
        {
            TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_CLOSE);
            _handler.onDispatch(appCloseEvent);
            // Re-arms the flag so the next activity start counts as a new app start.
            _shouldDispatchStartupEvent = true;
        }
    }
}
