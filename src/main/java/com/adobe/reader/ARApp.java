/*
 * Holds process-wide static state and helpers: the application context, a wrapped bitmap pool,
 * injected device utilities, and memory and platform checks. The static injection class fills
 * _deviceUtils and _bitmapPool. After that, init stores the context and wraps the pool, and close
 * clears the wrapper and drops the context. The memory helpers reach ActivityManager through
 * getAppContext, so they depend on init having run. getMaxHeapLimit scales the device memory class
 * by a fraction that depends on the API level, then caches the result.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.image.BitmapPool;
import com.prilano.sport.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class ARApp
{
	@Inject
	static DeviceUtils _deviceUtils;

	private static ARBitmapPool _arBitmapPool = null;
	
	private static Context _context = null;

	@Inject
	static BitmapPool _bitmapPool;	

	private static final int HONEYCOMB = 11;
	private static final int ICE_CREAM_SANDWICH = 14;
	private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
	private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
	private static final String NEXUS_7 = "Nexus 7";
	
	private static double sMaxHeapLimit = 0;

	/**
	 * Must run after injection, because the wrapper is built from the injected _bitmapPool;
	 * calling it again replaces both the context and the wrapper.
	 */
	public static void init(Context context)
	{
		_context = context;
		_arBitmapPool = new ARBitmapPool(_bitmapPool);
	}

	/**
	 * Expects init to have run first, since it dereferences the wrapper pool; after this,
	 * getAppContext returns null until init is called again.
	 */
	public static void close()
	{
		_arBitmapPool.clear();
		_context = null;
	}

	/**
	 * Returns the application context of the stored context rather than the stored context itself;
	 * before init or after close it logs and returns null.
	 */
	public static final Context getAppContext()
	{
		Context context = null;
		if(_context == null)
		{
			Log.e("ARApp", "NULL context");
		}
		else
		{
			context = _context.getApplicationContext();
		}
		
		return context;
	}

	public static boolean checkAndUpdateFirstLaunch()
	{
		return false;
	}

	public static void setViewModePreference(int viewMode)
	{

	}

	public static int getViewModePreference()
	{
		return 2;
	}

	public static void setNightModePreference(boolean enable)
	{

	}

	public static boolean getNightModePreference()
	{
		return false;
	}

	/**
	 * Samples PSS, in kilobytes, for this process only; on API 14 and above only the Dalvik share
	 * counts, while below that native PSS is subtracted from the total.
	 */
	public static int getCurrentMemoryUsage()
	{
		int currentMemUsage = 0;

		int iPIDs[] = new int[1];
		iPIDs[0] = android.os.Process.myPid();

		ActivityManager am = (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		android.os.Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(iPIDs);
		
		if(runningOnICSOrAbove() == true)
		{
			//get total memory usage for dalvik
			currentMemUsage = memInfo[0].dalvikPss;
		}
		else
		{
			//Allocated heap portion out of Dalvik's Total
			currentMemUsage = (memInfo[0].getTotalPss() - memInfo[0].nativePss);  
		}

		Log.d("ARApp.getCurrentMemoryUsage", "memUsage = "+ currentMemUsage + "  dalvikPss = "+ memInfo[0].dalvikPss + 
				"  otherPss = "+ memInfo[0].otherPss + "  nativePss = "+ memInfo[0].nativePss + "  totalPss = "+ memInfo[0].getTotalPss()); 

		return currentMemUsage;
	}
	
	public static boolean runningOnHoneycombOrAbove()
	{
		return (Build.VERSION.SDK_INT >= HONEYCOMB);
	}

	public static boolean isNexus7()
	{
		return Build.MODEL.equalsIgnoreCase(NEXUS_7);
	}
	
	/**
	 * The memory class is in megabytes, so multiplying by 1024 gives kilobytes to match the PSS
	 * units; for example, a class of 64 on API 11+ gives 64*1024*0.8 = 52428.8. The first nonzero
	 * result is cached.
	 */
	public static double getMaxHeapLimit()
	{
		if(sMaxHeapLimit == 0)
		{
			int actualMaxHeapLimit = getMemoryClass();
			
			if(runningOnHoneycombOrAbove() == true)
			{
				sMaxHeapLimit = (actualMaxHeapLimit * 1024 * POST_HONEYCOMB_MAX_HEAP_LIMIT);
			}
			else
			{
				sMaxHeapLimit = (actualMaxHeapLimit * 1024 * PRE_HONEYCOMB_MAX_HEAP_LIMIT);
			}
			
			Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = "+ actualMaxHeapLimit + "  maxHeapLimit = "+ sMaxHeapLimit + "  API level = "+ Build.VERSION.SDK_INT);
		}
		
		return sMaxHeapLimit;
	}
	
	private static int getMemoryClass()
	{
		ActivityManager am = (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		int phoneHeap = am.getMemoryClass();
		int largePhoneHeap = phoneHeap;
		if (runningOnHoneycombOrAbove())
        {
            // if running in a Honeycomb environment, use getLargeMemoryClass()
            try
            {
                // Looked up by reflection so this code still loads on older platforms; any
                // reflective failure below leaves largePhoneHeap equal to the standard memory
                // class.
                Method getLargeMemoryClass = ActivityManager.class.getMethod("getLargeMemoryClass");
                largePhoneHeap = (Integer) getLargeMemoryClass.invoke(am);
            }
            catch (NoSuchMethodException e)
            {
                // this shouldn't happen if running on Honeycomb and above
            }
            catch (IllegalArgumentException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
		
		Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = "+ phoneHeap + "  Large memory class = "+ largePhoneHeap);
		
		return largePhoneHeap;
	}
	
	public static boolean runningOnICSOrAbove()
	{
		return (Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH);
	}
	
	public static ARBitmapPool getBitmapPool()
	{
		return _arBitmapPool;
	}
	
	public static Dimension getDeviceScreenDimension()
	{
		return _deviceUtils.getUsableScreenDimensions();
	}
}
