/*
 * Shows the settings screen by placing a new SettingsFragment in the content view, but only on
 * first creation, when there is no saved state.
 */
package com.prilano.sport.library.settings;

import android.os.Bundle;

import com.prilano.sport.utils.DpsActivity;

/**
 * Hosts the SettingsFragment; on recreation the fragment manager restores it.
 */
public class SettingsActivity extends DpsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
