package com.prilano.sport.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prilano.sport.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for returning an instance of SharedPreferences.
 */
@Singleton
public class SharedPreferencesFactory
{
    /**
     * The class keeps no state, so the one singleton instance can be shared freely.
     */
    @Inject
    public SharedPreferencesFactory()
    {
    }

    /**
     * Returns the shared preferences of the application context with the given name.
     *
     * @param name the preferences name
     * @param mode the operating mode
     * @return the shared preferences
     */
    public SharedPreferences getSharedPreferences(final String name, final int mode)
    {
        // Preferences are always taken from the application context, so the result does not depend
        // on any Activity's lifetime.
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    /**
     * Returns the default shared preferences of the application context.
     *
     * @return the default shared preferences
     */
    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager()
    {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
