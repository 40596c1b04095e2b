package com.prilano.sport.utils;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.model.Orientation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {
	
	// Enums
	
	public enum MemoryProfile {
		/**
		 * Upper limits in megabytes. HIGH uses Integer.MAX_VALUE, so it has no upper limit.
		 */
		LOW(180),
		MEDIUM(240),
		HIGH(Integer.MAX_VALUE);
		
		private final int _maxMemoryMB;
		
		private MemoryProfile(int maxMemoryMB) {
			_maxMemoryMB = maxMemoryMB;
		}
	}
	
	
	// Member Data
	
	@Inject SharedPreferencesFactory _sharedPreferencesFactory;
	
	@Inject Resources _resources;
	
	private MemoryProfile _memoryProfile = null;
	
	/** Device Id string we write to a shared preferences file. */
	private String _id = null;
	
	/** Version numbers read from version.properties resource. */
	private Properties _versionProperties = null;
	
	/** The portrait and landscape display dimensions. */
	private Dimension _portraitDisplaySpace = null;
	private Dimension _landscapeDisplaySpace = null;
	
	
	// Constructor
	
	@Inject
	public DeviceUtils() { }
	
	
	// Public Interface
	
	/**
	 * Gets the unique device id of the device, 
	 * based on a random UUID.
	 * 
	 * @return a unique device identifier
	 */
	public synchronized String getDeviceId() {
		// Synchronized so that two threads making the first call cannot create and store two
		// different UUIDs. The id is kept in DevicePrefs, so it stays the same across restarts
		// until app data is cleared. apply() writes in the background, and _id is returned at
		// once.
		if (_id == null) {
			SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
			_id = prefs.getString("deviceId", null);
			if (_id == null) {
				_id = UUID.randomUUID().toString();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("deviceId", _id);
				edit.apply();
			}
		}
		return _id;
	}
	
	public String getDeviceName() {
		// Normalize to the same case
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		String model = Build.MODEL.toLowerCase(Locale.US);
		
		// Manufacturer "acme" with model "acme one" gives "acme one"; with model "one" it also
		// gives "acme one".
		if (model.startsWith(manufacturer)) {
			// the model already includes the manufacturer
			return model;
		} else {
			// join them otherwise
			return manufacturer + " " + model;
		}
	}
	
	public Orientation getCurrentOrientation() {
		Dimension d = getUsableScreenDimensions();
		// A square screen, with width equal to height, counts as portrait.
		return d.width > d.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}
	
	/**
	 * Works out the device's natural orientation. At rotation 0 or 180 the current orientation is
	 * the natural one; at 90 or 270 it is the opposite.
	 */
	public Orientation getDefaultOrientation() {
		Configuration config = _resources.getConfiguration();
		
		int rotation = getCurrentRotation();
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
				config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
				
			((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
				config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			
			return Orientation.LANDSCAPE;
		} else {
			return Orientation.PORTRAIT;
		}
	}
	
	/**
	 * One of the Surface.ROTATION_* constants, measured from the natural orientation.
	 */
	public int getCurrentRotation() {
		WindowManager wm = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
	    return wm.getDefaultDisplay().getRotation();
	}
	
	@TargetApi(18)
	public boolean setRequestedOrientation(final Activity activity, SupportedOrientations orientations, boolean onlyIfNotLocked) {
		
		int newOrientation;
		
		// Returns false only when asked to respect the manifest and the manifest fixes an
		// orientation. If the lookup fails, the error is logged and the request goes ahead as if
		// nothing were locked.
		if (onlyIfNotLocked) {
			try {
				ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
				
				if (info.screenOrientation != SCREEN_ORIENTATION_UNSPECIFIED) {
					return false;
				}
			} catch (NameNotFoundException error) {
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
			}
		}
		
		switch (orientations) {
		case LANDSCAPE_ONLY:
			DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
			// The USER_* variants exist from API 18 and follow the user's rotation lock. Older
			// versions fall back to the sensor variants.
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				newOrientation = SCREEN_ORIENTATION_USER_LANDSCAPE;
			} else {
				newOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
			break;
		case PORTRAIT_ONLY:
			DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				newOrientation = SCREEN_ORIENTATION_USER_PORTRAIT;
			} else {
				newOrientation = SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
			break;
		case BOTH:
			DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
			newOrientation = SCREEN_ORIENTATION_USER;
			break;
		default:
			throw new IllegalArgumentException("Unable to set device orientation to " + orientations);
		}
		
		// Transfer final newOrientation because it is required by runOnUi values
		final int requestedOrientation = newOrientation;
		
		// Weak references don't need to be cleared as the WeakReference will be Garbage Collected
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		
		// The orientation is applied later on the UI thread, so true means the request was posted,
		// not applied. If the activity has been collected by then, the request is dropped.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Activity activity = activityRef.get();
				if (activity != null) {
					activity.setRequestedOrientation(requestedOrientation);
				}
			}
			
		});
		
		return true;
	}
	
	// Applies the orientation locked in the manifest: a sensor landscape lock
	// restricts to landscape, anything else restricts to portrait.
	public void setOrientationFromManifestLock(Activity activity) {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
			// false is passed so that the manifest lock itself does not cause the call to be
			// skipped.
			if (info.screenOrientation == SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
			} else {
				setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
			}
			
		} catch (NameNotFoundException error) {
			DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
		}
	}
	
    public String getMarketingVersion() {
		// Stays empty if the package lookup fails.
		String versionName = "";
        try {
            versionName = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }
        
        return versionName;
    }
    
    public String getApplicationId() {
    	return MainApplication.getAppContext().getPackageName();
    }
	
	/**
	 *  Converts the current properties file into a single string that represents the client version.
	 *  Format is: <project.version>.<build.number>.<git.hash>
	 *  
	 *  @return Returned string, or empty string if a property is missing.
	 */
    public String getClientVersion() {
		
		// "2.1", "345" and "abc123" give "2.1.345.abc123"; if any part is empty, the result is
		// empty.
		String version = "";
		
		String major = readVersionProperty("project.version");
		String minor = readVersionProperty("build.number");
		String gitHash = readVersionProperty("git.hash");
		
		// Error detection.
		if (!major.isEmpty() &&
			!minor.isEmpty() &&
			!gitHash.isEmpty()) {
			
			version = major + "." + minor + "." + gitHash;
		}
		
		return version;
	}

    /**
     * helper to read version properties
     * 
     * @param key The key to parse
     * @return the property value, empty if unset, or null if the properties could not be loaded
     */
	private String readVersionProperty(String key) {
		
		// Loaded at most once. A failed load is not cached, so the next call tries again.
		if (_versionProperties == null) {
			Properties props = new Properties();
			
			try {
				props.load(_resources.openRawResource(R.raw.version));
			}
			catch (IOException e) {
				DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties");
				return null;
			}
			_versionProperties = props;
		}
		
		String property = _versionProperties.getProperty(key, "");
		// A value still in "${...}" placeholder form counts as unset.
		if (property.startsWith("${")) {
			property = "";
		}
		
		return property;
	}
	
	/**
	 * The width and height swap when the device rotates, so callers get the current orientation's
	 * size.
	 */
	public Dimension getUsableScreenDimensions() {
    	WindowManager wm = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
    	return new Dimension(metrics.widthPixels, metrics.heightPixels);
    }

	/**
	 * The cached portrait size is refreshed only while the device is in portrait. Starting in
	 * landscape at 1920x1080 with nothing cached, the swapped guess is 1080x1920.
	 */
	public Dimension getPortraitDisplaySpace() {
		Dimension display = getUsableScreenDimensions();
    	if (getCurrentOrientation() == Orientation.PORTRAIT) {
    		// user is currently in portrait mode, so this will return an up-to-date display dimension
    		_portraitDisplaySpace = display;
    	} else {
    		// user is currently in landscape mode, so re-use last gathered portrait display space
    		if (_portraitDisplaySpace != null) {
    			display = _portraitDisplaySpace;
    		} else {
    			// _portraitDisplaySpace hasn't been saved yet (ie. they started up in landscape), so take a guess
    			display = new Dimension(display.height, display.width);
    		}	
    		
    	}
    	return display;
    }

	/**
	 * Mirrors getPortraitDisplaySpace: the cache is refreshed only while in landscape, otherwise
	 * the swapped current size is the guess.
	 */
	public Dimension getLandscapeDisplaySpace() {
		Dimension display = getUsableScreenDimensions();
    	if (getCurrentOrientation() == Orientation.LANDSCAPE) {
    		// user is currently in landscape mode, so this will return an up-to-date display dimension
    		_landscapeDisplaySpace = display;
    	} else {
    		// user is currently in portrait mode, so re-use last gathered landscape display space
    		if (_landscapeDisplaySpace != null) {
    			display = _landscapeDisplaySpace;
    		} else {
    			// _landscapeDisplaySpace hasn't been saved yet (ie. they started up in portrait), so take a guess
    			display = new Dimension(display.height, display.width);
    		}	
    		
    	}
    	return display;
    }

	/**
	 * Returns the usable heap in megabytes: the smaller of the VM's maximum memory
	 * and the device's large memory class.
	 */
	public int getMaxMemory() {
		// Bytes to megabytes: 268435456 / 1024 / 1024 = 256.
		int jvmMegsLimit = (int) (((Runtime.getRuntime().maxMemory()) / (1024L)) / (1024L));
		
		ActivityManager activityManager = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The smaller of the two limits, never below 0.
		return Math.max(0, Math.min(activityManager.getLargeMemoryClass(), jvmMegsLimit));
	}

	/**
	 * Measured in bytes, unlike getMaxMemory, which returns megabytes.
	 */
	public int getCurrentMemoryUsage() {
		long totalMemoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		return (int) totalMemoryUsed;
	}
	
	@TargetApi(17)
	public boolean isPrimaryUser() {
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
			if (userManager != null) {
				// the user with serial number 0 is taken as the primary user
				UserHandle userHandle = android.os.Process.myUserHandle();
				long serialNumber = userManager.getSerialNumberForUser(userHandle);
				return serialNumber == 0;
			}
		}
		// before API 17 there is only a single user
		return true;
	}
	
	/**
	 * Hit the OS for an environment variable. If it does not exist, this
	 * will return null.
	 */
	public String getEnv(String env) {
		return System.getenv(env);
	}
	
	/**
	 * Returns true if the device has neither a hardware back key nor a hardware home key,
	 * which is taken to mean navigation happens through a soft navigation bar.
	 */
	public boolean hasSoftNavigationBar() {
		boolean noBackControl = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) == false;
		boolean noHomeControl = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME) == false;
		
		// If both keys are missing, we assume that there is only a soft nav bar available
		return noBackControl && noHomeControl;
	}
	
	public int getSoftNavigationBarHeight() {
		
		// read the system's navigation bar height dimension, 0 if it is not defined
		Resources resources = MainApplication.getAppContext().getResources();
		
		
		int barHeight = 0;
		// The dimension is looked up by name in the "android" package; an id of 0 means it is not
		// defined.
		int barHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		
		if (barHeightId > 0) {
			barHeight = resources.getDimensionPixelSize(barHeightId);
		}
		return barHeight;
	}
	
	public boolean isImmersiveModeEnabled() {
		// Immersive mode exists only from API 19, so a soft navigation bar alone is not enough.
		return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= 19;
	}

}
