package com.prilano.sport.utils;

import android.content.SharedPreferences;

import com.prilano.sport.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provide access to the application's shared preferences.
 *
 */
@Singleton
public class PreferencesService {

    /**
     * Loaded lazily on first use, so the factory is not called during injection.
     */
    private SharedPreferences _sharedPreferences = null;
    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public PreferencesService(final SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * Gets shared preferences object from PreferenceFactory.
     * 
     * @return the shared preferences object
     */
    public SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    /**
     * Sets boolean preference associated with key as constant identifier from application's resources.
     * 
     * The keys are defined in R.string resources as a resource identifier.
     * 
     * @param keyResourceId resource identifier
     * @param value boolean value for this preference key
     */
    public void setBoolean(int keyResourceId, boolean value) {
        String key = MainApplication.getAppContext().getString(keyResourceId);
        // apply() writes to disk in the background; the in-memory value is visible to readers at
        // once.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Gets boolean preference associated with key as constant identifier from application's resources.
     * 
     * The keys are defined in R.string resources as a resource identifier.
     * 
     * @param keyResourceId resource identifier
     * @return the boolean value obtained from preferences, or null if not set
     */
    public Boolean getBoolean(int keyResourceId) {
        String key = MainApplication.getAppContext().getString(keyResourceId);
        // Returns null for an unset key so callers can tell "not set" from false; the false
        // default is never returned because contains() is checked first.
        return getSharedPreferences().contains(key) ? (Boolean) getSharedPreferences().getBoolean(key, false) : null;
    }

    /**
     * Gets boolean preference associated with key as constant identifier from application's resources and default
     * return value.
     * 
     * The keys are defined in R.string resources as a resource identifier.
     * 
     * @param keyResourceId resource identifier
     * @param defaultValue default boolean value for this preference key
     * @return the boolean value obtained from preferences
     */
    public boolean getBoolean(int keyResourceId, boolean defaultValue) {
        String key = MainApplication.getAppContext().getString(keyResourceId);
        // Unlike the one-argument form, this never returns null.
        return getSharedPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Sets up listener to preferences change events.
     * 
     * @param onSharedPreferenceChangeListener listener to be triggered
     */
    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        // SharedPreferences keeps listeners only weakly, so the caller must hold a strong
        // reference or the listener may stop firing.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }
}
