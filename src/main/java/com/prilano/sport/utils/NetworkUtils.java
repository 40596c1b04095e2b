package com.prilano.sport.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.Objects;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * NetworkUtils calculates NetworkInfo on demand, and dispatches a signal
 * whenever the NetworkInfo changes. <br/> <br/> NetworkUtils also provides
 * isNetworkMetered() to detect network metering. <br/>
 * 
 */
@Singleton
public class NetworkUtils
{

    /**
     * Taken from the injected ConnectivityManager, or looked up on the first update if that was
     * null, and reused by isNetworkMetered().
     */
    private ConnectivityManager _connectivityManager;
    /**
     * Kept apart from _networkInfo so a change in isConnected() alone on an otherwise equal
     * NetworkInfo still counts as a change.
     */
    private boolean _isConnected             = false;
    private NetworkInfo _networkInfo         = null;
    /**
     * Number of outstanding monitorNetworkState() calls; the receiver is registered only while
     * this is above zero.
     */
    private int _monitorCount                = 0;
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    /**
     * Runs on each connectivity broadcast and feeds the fresh active network into the same change
     * check used by the initial query.
     */
    private android.content.BroadcastReceiver _connectivityReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
        }
    };


    /**
     * Registration and unregistration both go through this application context, so they pair up
     * whatever activity triggered them.
     */
    Context _context = MainApplication.getAppContext();

    @Inject
    public NetworkUtils(final SignalFactory signalFactory, final ConnectivityManager connectivityManager,
					    final Application app)
    {
        _connectivityManager = connectivityManager;
    	// Hook needed activity lifecycle events for network state monitoring.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            // Each resume is matched by a pause, so the count rises and falls with visible
            // activities and the receiver stays registered across activity switches.
            @Override
            public void onActivityResumed(Activity activity) {
                monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        });

        // Assigned last in the constructor; the lifecycle callbacks above only fire later, on the
        // main thread, by which time the signal exists.
        _networkChangedSignal = signalFactory.createSignal();

    }

    /**
     * Start monitoring network state and build NetworkInfo so it can be used.
     */
    public synchronized void monitorNetworkState() {

        // Only the first caller registers; registering the same receiver twice would deliver every
        // broadcast twice.
        if (_monitorCount == 0) {
        	_context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        	// Starting from null, this dispatches only if a network is active; with no network the
        	// state stays null and nothing is sent.
        	updateNetworkInfo(); // Initial network info, but don't report unless netInfo has changed from initial null state
        }
        _monitorCount++;
    }
    
    /**
     * Stop monitoring network state and stop building NetworkInfo.
     * This prevents excessive network info recalculation.
     */
    public synchronized void stopMonitoringNetworkState() {

        // Only the last caller unregisters; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (_monitorCount == 1) {
        	_context.unregisterReceiver(_connectivityReceiver);
        }
        // Extra stop calls leave the count at zero instead of going negative, which would block
        // the next registration.
        if (_monitorCount > 0)
            _monitorCount--;
    }
    
    /**
     * Resets network state based on current status.
     * Dispatches a signal with NetworkInfo if there has been a change in network state
     */
    public void updateNetworkInfo(){
    	// Query the ConnectivityManager to determine if there is an active connection
    	ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	updateNetworkInfo(connectivityManager.getActiveNetworkInfo());
    }
    
    
    /**
     * Resets network state based on current status.
     * Dispatch a signal with NetworkInfo, if there has been a change in network state
     */
    synchronized void updateNetworkInfo(NetworkInfo netinfo) {
        
        // Set by either branch below, so one change in a call gives exactly one dispatch.
        boolean isNetworkInfoStateChangeSignalRequired = false;
        if (_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        
        // First check if the network info is different to the one we have currently
        if (!areNetworkInfosEqual(_networkInfo, netinfo)) {
            isNetworkInfoStateChangeSignalRequired = true;
            _networkInfo = netinfo;
            _isConnected = (_networkInfo != null) && (_networkInfo.isConnected());
        }
        // If nothing major has changed, check if the detail level of the network connection has changed
        else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
            isNetworkInfoStateChangeSignalRequired = true;
            _isConnected = _networkInfo.isConnected();
        }

        // Dispatch a signal only if network state is truly changing
        if (isNetworkInfoStateChangeSignalRequired) {
         
        	if (_networkInfo!=null) // Log current connection properties
	        DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
	                 Objects.toStringHelper(_networkInfo)
	                        .add("type", _networkInfo .getTypeName())
	                        .add("subtype", _networkInfo .getSubtypeName())
	                        .add("extra", _networkInfo .getExtraInfo())
	                        .add("state", _networkInfo .getState())
	                        .add("detailedState", _networkInfo .getDetailedState())
	                        .add("isAvailable", _networkInfo.isAvailable())
	                        .add("isFailover", _networkInfo .isFailover())
	                        .add("isRoaming", _networkInfo .isRoaming())
	                        .add("reason", _networkInfo .getReason())
	                        .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
	                        .toString());
        	else  //  (_networkInfo==null)
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");

            // Dispatches null when the network is lost, so receivers must handle a null argument.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    /**
     * Determines if the device is online
     * 
     * @return True for online; False otherwise
     */
    public synchronized boolean isOnline()
    {
        return _isConnected;
    }

    /**
     * Returns the current NetworkInfo.
     * 
     * @return NetworkInfo. Will be null if there is no active network.
     */
    public synchronized NetworkInfo getNetworkInfo()
    {
        return _networkInfo;
    }

    /**
     * Signal to indicate the NetworkInfo has changed.
     * 
     * Recipients may call getNetworkInfo() to retrieve the updated information.
     * 
     * @return Signal
     */
    public Signal<NetworkInfo> getNetworkChangedSignal()
    {
        return _networkChangedSignal;
    }

    /**
     * Determine if the active network is metered.
     * 
     * @return true if metering is in effect, false otherwise
     */
    public boolean isNetworkMetered() {
        // _connectivityManager holds the injected ConnectivityManager from construction onwards.
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
        
    }

    /**
     * Two nulls are equal and null against non-null is not, so connecting and disconnecting always
     * count as changes.
     */
    boolean areNetworkInfosEqual(final NetworkInfo info1, final NetworkInfo info2) {
    	if (info1 == info2) {
    		return true;
    	}
    	if (info1 == null || info2 == null) {
    		return false;
    	}
    	
    	return 
    		Objects.equal(info1.getType(), info2.getType()) && 
    		Objects.equal(info1.getSubtype(), info2.getSubtype()) &&
    		Objects.equal(info1.getState(), info2.getState()) &&
    		Objects.equal(info1.getDetailedState(), info2.getDetailedState()) &&
    		Objects.equal(info1.isAvailable(), info2.isAvailable()) &&
    		Objects.equal(info1.isFailover(), info2.isFailover()) &&
    		Objects.equal(info1.isRoaming(), info2.isRoaming()) &&
    		Objects.equal(info1.getExtraInfo(), info2.getExtraInfo()) &&
    		Objects.equal(info1.getReason(), info2.getReason());
    }


}
