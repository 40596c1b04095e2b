/*
 * Builds the settings screen from the preferences XML and removes two entries when they don't
 * apply: the analytics opt-in switch unless its setting is true, and the storage location entry
 * when no external storage directory exists. The storage entry's summary and enabled state come
 * from the selected storage location, set in refreshUi. refreshUi runs once when the activity is
 * created and again on each storage-changed signal. Tapping that entry opens a storage selector
 * dialog, at most one at a time.
 */
package com.prilano.sport.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.StorageLocation;
import com.prilano.sport.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {

    @Inject
    SettingsService _settingsService;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;


    /**
     * Both stay null until onCreate looks them up, so refreshUi must not reach them earlier.
     */
    private Preference _analyticsEnabledPreference = null;
    private Preference _storageLocationPreference = null;

    /**
     * Kept in a field so that onDestroy can remove the same handler instance it added.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void aVoid) {
            refreshUi();
        }
    };

    public SettingsFragment() {
        // Injection happens in the constructor, so the services are set before onCreate uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.analytics_enabled_key));
        _storageLocationPreference = findPreference(getResources().getString(R.string.storage_location_key));

        //Only show the opt-in switch in the settings menu if the opt-in dialog setting is on.
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting comes back as null and is treated the same as false.
        if (showOptInDialog == null || !showOptInDialog) {
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        //if no external storage is available, then don't allow the user to change between internal
        // and external storage. Just remove the option completely.
        if (_storageUtils.getExternalStorageDirs().isEmpty()) {
            // The field still holds the removed preference, so refreshUi keeps updating an object
            // that is no longer shown.
            getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        // Added here and removed in onDestroy; refreshUi checks isAdded, so dispatches while
        // detached do nothing.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

    }

    @Override
    public void onDestroy() {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate has already run by now, so both preference fields are set before the first
        // refresh.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == _storageLocationPreference) {
            // Looking up the tag first stops repeated taps from stacking dialogs, and
            // executePendingTransactions commits the show at once so the next lookup finds it.
            if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
                StorageSelectorFragment storageSelectorFragment = new StorageSelectorFragment();
                storageSelectorFragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
        }
        // Returning false leaves the click to the default preference handling.
        return false;
    }

    private void refreshUi() {
        if (isAdded()) {
            String id = _storageUtils.getSelectedLocationVolumeId();
            StorageLocation selectedLocation = _storageUtils.getLocation(id);
            // An id with no matching location leaves the summary and enabled state as they were.
            if (selectedLocation != null) {
                if (selectedLocation.isInternal()) {
                    _storageLocationPreference.setSummary(R.string.internal_storage_description);
                } else if (selectedLocation.canWrite()) {
                    // The format string gets the two parts of the pair returned for the location's
                    // total byte count.
                    _storageLocationPreference.setSummary(String.format(
                            (getResources().getString(R.string.storage_internal_location_desc)),
                            _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
                            _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
                } else {
                    _storageLocationPreference.setSummary(R.string.external_storage_description);
                }
                // Disabled only when internal storage is selected and no external location exists
                List<File> locations = _storageUtils.getExternalStorageDirs();
                locations.removeAll(Collections.singleton(null));//Might have a null object as a Location
                // For example, a list holding only null is empty after the removal, so with
                // internal storage selected this passes false, while any external selection passes
                // true.
                _storageLocationPreference.setEnabled(locations.size() > 0 || !selectedLocation.isInternal());
            }
        }
    }
}
