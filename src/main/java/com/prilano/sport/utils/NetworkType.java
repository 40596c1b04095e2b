/*
 * Maps Android connectivity types onto three coarse network kinds, and each kind prints as its
 * lowercase name.
 */
package com.prilano.sport.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This enum represents the different types of networks available and their
 * common string representations used by the JavaScript SDK.
 */
public enum NetworkType {
	UNKNOWN("unknown"),
	MOBILE("mobile"),
	WIFI("wifi");

	String _jsName;

	private NetworkType(String jsName) {
		_jsName = jsName;
	}

	@Override
	public String toString() {
		// Returns the JavaScript-facing name, so concatenation yields "wifi" rather than "WIFI".
		return _jsName;
	}
	
	public static NetworkType getNetworkType(final NetworkInfo networkInfo) {
		NetworkType networkType;
		// A null NetworkInfo gives UNKNOWN.
		if (networkInfo == null) {
			networkType = NetworkType.UNKNOWN;
		}
		else {
			// All five mobile types collapse to MOBILE, and WiMAX counts as WIFI. Any other type
			// falls through to UNKNOWN.
			switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
					networkType = NetworkType.MOBILE;
					break;
					
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					networkType = NetworkType.WIFI;
					break;
					
				default:
					networkType = NetworkType.UNKNOWN;
					break;
			}
		}
		return networkType;
	}
}
