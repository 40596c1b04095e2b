/*
 * Shows the HTML library. The fragment injects its services from the application graph when it is
 * constructed, inflates the HTML library layout, and on each resume may show the analytics opt-in
 * prompt.
 */
package com.prilano.sport;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilano.sport.analytics.TrackerServiceUtils;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.utils.PreferencesService;

import javax.inject.Inject;

/**
 * The main library for HTML folios.
 */

public class HtmlLibraryFragment extends Fragment {

    @Inject
    PreferencesService _preferencesService;
    @Inject
    SettingsService _settingsService;
    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    /**
     * Injection runs in the constructor, so the application graph must already exist. Retaining
     * the instance keeps this object across activity recreation.
     */
    public HtmlLibraryFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this.setRetainInstance(true);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
  
    @Override
    public void onResume() {
        super.onResume();

        Boolean showDlgForAnalytics = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        
       // The prompt appears only when the setting is explicitly true and no analytics preference
       // has been stored yet. A null setting, or any stored value, suppresses it.
       if (showDlgForAnalytics != null && showDlgForAnalytics.booleanValue() == true && (_preferencesService.getBoolean(R.string.analytic_disabled) == null)) {
           //Ask the user for permission to analyze data collected by the application. 
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.html_library_layout, container, false);
    }
}
