/*
 * Tracks where the app can store files and which storage volume is selected, keeping the selected
 * id and capacity in the "StoragePrefs" shared preferences and caching them in memory. The
 * constructor subscribes to activity resumed and paused signals. On resume, a broadcast receiver
 * is registered for media mount and removal intents and the location list is rebuilt; on pause, it
 * is unregistered. refreshLocations rebuilds the list from the app's external files directory,
 * extra volumes named in environment variables, and a placeholder for the last selection. After
 * each rebuild, and after each change to the stored selection id, it dispatches the
 * storage-changed signal. Injected fields are set only after the constructor returns, so the
 * constructor must not use them.
 */
package com.prilano.sport.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Listens to its own preferences so that a stored change to the selected id reaches subscribers
 * through the storage-changed signal.
 */
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Stays null until the first getLocations or refresh; after that the same list object is
     * cleared and refilled, so callers holding the returned list see it change.
     */
    private List<StorageLocation> _locations = null;

    Context _context = MainApplication.getAppContext();

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    StorageLocationFactory _storageLocationFactory;

    /**
     * Memory caches of the stored preferences; null means "not loaded yet", so the getters read
     * the preferences file only on their first call.
     */
    private String _selectedId = null;
    private Long _selectedCapacity = null;

    private SharedPreferences _sharedPreferences = null;

    private BroadcastReceiver _storageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
            // Any matching media event rebuilds the whole list, which also dispatches the
            // storage-changed signal.
            refreshLocations();
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity argument)
        {
            // Registration on resume is paired with unregistration on pause, so the receiver is
            // only active while an activity is in the foreground.
            monitorStorage();
        };
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity argument)
        {
            stopMonitoringStorage();
        };
    };

    /**
     * Dispatched after each refreshLocations and whenever the "selectedStorageId" preference
     * changes.
     */
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory, BackgroundExecutor executor, SignalFactory singalFactory, ActivityLifecycleService activityLifecycleService)
    {
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Activity.MODE_PRIVATE);
        _sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        _storageChangedSignal = singalFactory.createSignal();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the selection id triggers the signal; changes to the stored capacity do not.
        if (key.equals("selectedStorageId"))
        {
            _storageChangedSignal.dispatch(null);
        }
    }

    public Signal<Void> getStorageChangedSignal()
    {
        return _storageChangedSignal;
    }

    public void setSelectedLocationVolumeId(String storageId)
    {
        // Writes only when the value differs from the cache. Because a null cache also passes,
        // setting the same id twice writes once, but the first call after startup always writes.
        if (_selectedId == null || !_selectedId.equals(storageId))
        {
            _selectedId = storageId;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            if (storageId != null)
            {
                edit.putString("selectedStorageId", storageId);
            }
            else
            {
                // Removing the key sets the cache to null, so the next getSelectedLocationVolumeId
                // reloads from the preferences and falls back to "internal".
                edit.remove("selectedStorageId");
            }
            // apply updates the in-memory preferences at once and saves to disk in the background;
            // the change listener above then fires the signal.
            edit.apply();
        }
    }

    public String getSelectedLocationVolumeId()
    {
        if (_selectedId == null)
        {
            // With nothing stored, "internal" is the default selection.
            _selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
        }
        return _selectedId;
    }

    public void setSelectedLocationCapacity(Long value)
    {
        // Long.equals compares values, so 5L followed by 5L writes nothing the second time.
        if (_selectedCapacity == null || !_selectedCapacity.equals(value))
        {
            _selectedCapacity = value;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            if (value != null)
            {
                edit.putLong("selectedStorageCapacity", value);
            }
            else
            {
                edit.remove("selectedStorageCapacity");
            }
            edit.apply();
        }
    }

    public long getSelectedLocationCapacity()
    {
        long result = 0;
        if (_selectedCapacity == null)
        {
            // A missing key gives 0, which is then cached, so later calls skip the preferences
            // file.
            _selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0);
        }
        result = _selectedCapacity;

        return result;
    }

    /**
     * Shares the instance lock with refreshLocations, so a caller never sees a list that is
     * halfway through being rebuilt inside this call.
     */
    public synchronized List<StorageLocation> getLocations()
    {
        if (_locations == null)
        {
            refreshLocations();
        }
        return _locations;
    }

    /**
     * Linear search that returns the first match, or null. Objects.equal treats two nulls as
     * equal, so a null volumeId matches a location whose id is null.
     */
    public synchronized StorageLocation getLocation(String volumeId)
    {
        StorageLocation location = null;
        for (StorageLocation loc : getLocations())
        {
            if (Objects.equal(loc.getVolumeId(), volumeId))
            {
                location = loc;
                break;
            }
        }
        return location;
    }

    /**
     * Returns one entry per candidate path, in order, with null where the directory is unusable.
     * For example, SECONDARY_STORAGE "/a:/b" plus EXTERNAL_STORAGE2 "/c" yields three entries,
     * such as [dirA, null, dirC].
     */
    public List<File> getExternalStorageDirs()
    {
        List<String> storageDirs = new ArrayList<>();
        List<File> storageDirFiles = new ArrayList<>();

        String secondaryEnv = _deviceUtils.getEnv("SECONDARY_STORAGE");
        if (!Strings.isNullOrEmpty(secondaryEnv))
        {
            storageDirs.addAll(Arrays.asList(secondaryEnv.split(File.pathSeparator)));
        }

        String secondaryEnv2 = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (!Strings.isNullOrEmpty(secondaryEnv2))
        {
            storageDirs.add(secondaryEnv2);
        }

        for (String dirPath : storageDirs)
        {
            File root = _fileUtils.createFile(dirPath);
            // Builds <root>/Android/data/<applicationId>/files, the app's own folder on that
            // volume.
            File androidDirectory = _fileUtils.buildPath(root, "Android", "data", _deviceUtils.getApplicationId(), "files");
            File writableDir = _fileUtils.ensureDirExists(androidDirectory);

            // A directory is kept only for the primary user and only if it can be written;
            // otherwise a null keeps the position in the list.
            if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(writableDir))
            {
                storageDirFiles.add(writableDir);
            }
            else
            {
                storageDirFiles.add(null);
            }
        }

        return storageDirFiles;
    }

    private void monitorStorage()
    {
        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        storageFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file: data URI, and without this scheme the filter would not
        // match them.
        storageFilter.addDataScheme("file");
        _context.registerReceiver(_storageReceiver, storageFilter);

        // Rebuilding on every resume picks up media changes that happened while the receiver was
        // unregistered.
        refreshLocations();
    }

    private void stopMonitoringStorage()
    {
        try
        {
            // Unregistering a receiver that is not registered, for example when a pause comes
            // before any resume, throws IllegalArgumentException; that exception is ignored here.
            _context.unregisterReceiver(_storageReceiver);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    private synchronized void refreshLocations()
    {
        if (_locations == null)
        {
            _locations = new ArrayList<StorageLocation>();
        }
        _locations.clear();

        // getExternalFilesDir returns null when shared storage is unavailable, and in that case no
        // primary location is added.
        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (externalFilesDir != null)
        {
            _locations.add(_storageLocationFactory.createStorageLocation(externalFilesDir));
        }

        //see if we can save to any of the external storage points that don't come automatically
        for (File dir : getExternalStorageDirs())
        {
            // Null entries from getExternalStorageDirs mark unusable volumes and are skipped, as
            // are locations the factory declines to create.
            if (dir != null)
            {
                StorageLocation externalStorage = _storageLocationFactory.createStorageLocation(dir);
                if (externalStorage != null)
                {
                    _locations.add(externalStorage);
                }
            }
        }

        //make sure our last selection appears as well
        final String lastSelectedId = getSelectedLocationVolumeId();
        // getLocation calls getLocations, which sees the list is non-null and does not start
        // another refresh; the lock is re-entrant, so nothing blocks.
        final StorageLocation lastSelectedLocation = getLocation(lastSelectedId);
        if (lastSelectedLocation == null)
        {
            // If the stored selection is no longer mounted, a placeholder built from its id and
            // stored capacity keeps it in the list so it can still be shown.
            _locations.add(_storageLocationFactory.createStorageLocation(lastSelectedId, getSelectedLocationCapacity()));
        }

        // Dispatched while the lock is still held, so handlers that call getLocations get the
        // finished list.
        _storageChangedSignal.dispatch(null);
    }
}
