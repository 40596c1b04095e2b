/*
 * Maps store package strings and library Marketplace values to analytics channel names, which
 * toString returns.
 */
package com.prilano.sport.analytics;

import com.google.common.base.Strings;
import com.prilano.sport.library.model.Marketplace;

public enum AnalyticsMarketPlace
{
	AMAZON_STORE	("amazonStore"),
	ANDROID_STORE 	("androidStore"),
	SAMSUNG_STORE	("samsungStore"),
	OTHER_STORE		("otherStore"),

	/**
	 * The empty label makes AnalyticsEventHelper.getProductsString leave the marketplace out of
	 * the products string.
	 */
	NONE			("");

	String _marketPlace;

	AnalyticsMarketPlace(String marketPlace)
	{
		_marketPlace = marketPlace;
	}

	@Override
	public String toString()
	{
		return _marketPlace;
	}

	/**
	 * Checks prefixes in order. Null or empty input gives NONE, and any other unmatched text gives
	 * OTHER_STORE.
	 */
	public static AnalyticsMarketPlace getDistributionChannel(String defaultStore)
	{
		AnalyticsMarketPlace marketPlace = NONE;
		if(Strings.isNullOrEmpty(defaultStore))
		{
			marketPlace = NONE;
		}
		else if(defaultStore.startsWith("com.android.vending"))
		{
			marketPlace = ANDROID_STORE;
		}
		else if(defaultStore.startsWith("com.amazon.venezia"))
		{
			marketPlace = AMAZON_STORE;
		}
		else if(defaultStore.startsWith("com.sec.android.app.samsungapps"))
		{
			marketPlace = SAMSUNG_STORE;
		}
		else
		{
			marketPlace = OTHER_STORE;
		}
		return marketPlace;
	}

	/**
	 * Any other Marketplace value, including null, gives NONE, never OTHER_STORE.
	 */
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketPlace)
	{
		AnalyticsMarketPlace anlyticsMarketplace = NONE;
		if (marketPlace == Marketplace.GOOGLE)
		{
			anlyticsMarketplace = ANDROID_STORE;
		}
		else if (marketPlace == Marketplace.AMAZON)
		{
			anlyticsMarketplace = AMAZON_STORE;
		}
		else if (marketPlace == Marketplace.SAMSUNG)
		{
			anlyticsMarketplace = SAMSUNG_STORE;
		}
		return anlyticsMarketplace;
	}
}
