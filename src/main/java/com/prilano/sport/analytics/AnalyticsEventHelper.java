package com.prilano.sport.analytics;

import android.content.Context;
import android.content.res.Configuration;

import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.SupportedOrientations;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AnalyticsEventHelper
{
	/**
	 * Returns null unless the event is a purchase start or complete. Example: type;product, then
	 * .marketplace when present, then ;units;price on completion.
	 */
	public static String getProductsString(TrackEvent trackEvent)
	{
		String result = null;
		if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) || trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
		{
			result = String.format(Locale.US, "%s;%s", trackEvent.purchaseType, trackEvent.productId);

			if (trackEvent.marketplace != null && !Strings.isNullOrEmpty(trackEvent.marketplace.toString()))
			{
				result = String.format(Locale.US, "%s.%s", result, trackEvent.marketplace.toString());
			}
			if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
			{
				result = String.format(Locale.US, "%s;%d;%s", result, trackEvent.units, Strings.nullToEmpty(trackEvent.price));
			}
		}
		return result;
	}
	
	public static String getPriceFromPriceAmountMicros(String priceAmountMicros)
	{
		// Throws NumberFormatException on a non-numeric input or NullPointerException on null.
		// Example: "1990000" gives 1.99, and at most six decimals are kept.
		double priceAmountMicrosD = Double.parseDouble(priceAmountMicros);
		double price = priceAmountMicrosD / 1000000;
		NumberFormat formatter = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
		return formatter.format(price);
	}

	/*
	 * Guesses the locale of formatted price by matching its currency
	 * symbol against currency symbols in the available locales.
	 * This fails if the same symbol is used for different currencies
	 * in different locales, or if price format changes.
	 * As a fallback strategy, the locale of the app configuration is returned.
	 */
	private static Locale getLocaleOfFormattedPrice(String formattedPrice)
	{
		Context context = MainApplication.getAppContext();
		Configuration configuration = context.getResources().getConfiguration();
		Locale detectedLocale = configuration.locale;
		if (formattedPrice != null)
		{
			//extract non-numeric characters from the formatted price and use them as currency symbol
			String priceCurrencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
			for (Locale locale : NumberFormat.getAvailableLocales())
			{
				// The first locale whose local or default-locale symbol matches wins, so the
				// result depends on the order of the available locales.
				if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(priceCurrencySymbol) || NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(priceCurrencySymbol))
				{
					return locale;
				}
			}
			DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", formattedPrice, detectedLocale.toString());
		}
		return detectedLocale;
	}

	public static String getCurrencyCodeFromFormattedPrice(String formattedPrice)
	{
		Locale locale = getLocaleOfFormattedPrice(formattedPrice);
		//get the ISO 4217 code of currency
		return NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
	}

	public static String getPriceFromFormattedPrice(String formattedPrice)
	{
		String price = formattedPrice;
		if (formattedPrice == null)
		{
			price = null;
		}
		// trim
		else
		{
			// Same stripping as for the locale. The currency is assumed to be either a prefix or a
			// suffix of the number.
			price = price.trim();

			//extract non-numeric characters from the formatted price
			String currency = price.replaceAll("[0-9.,\\s+]", "");
			// With no symbol, currency is "" and indexOf returns 0, so the whole trimmed string is
			// kept.
			int index = price.indexOf(currency);
			if (index == 0)
			{
				price = price.substring(currency.length()).trim();
			}
			else
			{
				price = price.substring(0, index).trim();
			}

			// replace comma by dot so that we can convert the price into number
			price = price.replaceAll(",", ".");
		}

		return price;
	}

	/**
	 * Determines folio orientation for logging PAGE_VISIT event
	 */
	public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioOrientation, AnalyticsOrientation deviceOrientation)
	{
		AnalyticsOrientation orientation = deviceOrientation;
		// A folio locked to one orientation forces that axis. Only the flipped state comes from
		// the device.
		if (folioOrientation == SupportedOrientations.LANDSCAPE_ONLY)
		{
			if (deviceOrientation.isFlipped())
			{
				orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
			}
			else
			{
				orientation = AnalyticsOrientation.LANDSCAPE;
			}
		}
		else if (folioOrientation == SupportedOrientations.PORTRAIT_ONLY)
		{
			if (deviceOrientation.isFlipped())
			{
				orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
			}
			else
			{
				orientation = AnalyticsOrientation.PORTRAIT;
			}
		}
		return orientation;
	}

	public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedTrackEvent, TrackEvent newTrackEvent)
	{
		cachedTrackEvent.networkStatus = newTrackEvent.networkStatus;

		// folio related events take the orientation supported by the folio into account
		if (TrackEventType.isFolioRelatedEvent(cachedTrackEvent.eventTypes.get(0)))
		{
			cachedTrackEvent.orientation = AnalyticsEventHelper.getOrientationForFolio(cachedTrackEvent.folioSupportedOrientations, newTrackEvent.orientation);
		}
		else
		{
			cachedTrackEvent.orientation = newTrackEvent.orientation;
		}

	}

	public static String getOmniturePageName(TrackEvent event)
	{
		String pageName = event.getName();

		if (!Strings.isNullOrEmpty(event.folioName))
		{
			pageName += " | " + event.folioName;
			if (!Strings.isNullOrEmpty(event.stackTitle))
			{
				pageName += " | " + event.stackTitle;
			}
			else if (!Strings.isNullOrEmpty(event.stackId))
			{
				pageName += " | " + event.stackId;
			}
		}

		return pageName;
	}

	public static String getEventContext(TrackEvent trackEvent)
	{
		String eventContext = null;

		// Example: a short name trimmed to 10 bytes, then the folio (27), stack (25), screen (3)
		// and overlay (25), each joined by " | ". Screen and overlay are added only when a stack
		// title or id exists.
		String eventNameShort = trackEvent.eventTypes.get(0).getShortEventName();

		if (null != eventNameShort && eventNameShort.length() > 0)
		{
			// limit event name to 10 bytes
			eventNameShort = AnalyticsEventHelper.trim(eventNameShort, 10);
			eventContext = eventNameShort;

			boolean usePipeSeparators = false;

			if (!Strings.isNullOrEmpty(trackEvent.folioName))
			{
				eventContext += " | " + AnalyticsEventHelper.trim(trackEvent.folioName, 27);
				usePipeSeparators = true;

				if (!Strings.isNullOrEmpty(trackEvent.stackTitle))
				{
					eventContext += " | " + AnalyticsEventHelper.trim(trackEvent.stackTitle, 25);
				}
				else if (!Strings.isNullOrEmpty(trackEvent.stackId))
				{
					eventContext += " | " + AnalyticsEventHelper.trim(trackEvent.stackId, 25);
				}
				else
				{
					usePipeSeparators = false;
				}

				if (usePipeSeparators)
				{
					if (!Strings.isNullOrEmpty(trackEvent.screenId))
					{
						eventContext += " | " + AnalyticsEventHelper.trim(trackEvent.screenId, 3);
					}

					if (!Strings.isNullOrEmpty(trackEvent.overlayName))
					{
						eventContext += " | " + AnalyticsEventHelper.trim(trackEvent.overlayName, 25);
					}
				}
			}
		}
		return eventContext;
	}

	/**
	 * Trim the string within given long number of bytes
	 * @param input UTF-8 encoded string
	 * @param numOfBytes maximum number of bytes
	 * @return trimmed string, or an empty string if the encoding is not supported
	 */
	private static String trim(String input,int numOfBytes)
	{

		String trimmedString = input;
		/*
		Varying layout of UTF chars ::
		1.RFC 3629 only requires UTF-8 to represent all of the 0x0-0x10FFFF range defined by Unicode.
		A single memory character may thus comprise up to 4 bytes (note the maximum value is actually decimal 1112063).  e.g. 0xD834 0xDD1E, no longer individually encoded as 6 bytes.  Prohibits byte sequences from the surrogate range 0xD800 - 0xDFFF as well as the sequences corresponding to the non-characters 0xFFFE and 0xFFFF.
		2.0000 0000-0000 007F    ::0xxxxxxx
		3.0000 0080-0000 07FF    ::110xxxxx = 0xc0  10xxxxxx = 0x80
		4.0000 0800-0000 FFFF    ::1110xxxx = 0xe0  10xxxxxx = 0x80  10xxxxxx = 0x80
		5.0001 0000-0010 FFFF    ::11110xxx = 0xf0  10xxxxxx = 0x80  10xxxxxx = 0x80 10xxxxxx = 0x80
		*/
		try
		{
			// Walks lead bytes to count whole characters that fit. The result is a substring by
			// char count, so a character outside the BMP counts as two chars.
			byte[] bytes = input.getBytes("UTF-8");
			byte mask = (byte)0x80;
			int numOfChars = 0;

			
			if (bytes.length > numOfBytes)
			{
				int pointer = 0;
				do
				{
					if ((bytes[pointer] & mask) == 0x00)
					{
						pointer++;
					}
					else if ((bytes[pointer] & 0xe0) == 0xc0)
					{
						pointer += 2;
					}
					else if ((bytes[pointer] & 0xf0) == 0xe0)
					{
						pointer += 3;
					}
					else
					{
						pointer += 4;
						if (pointer <= numOfBytes)
						{
							numOfChars++;
						}
					}
					if (pointer <= numOfBytes)
					{
						numOfChars++;
					}
				}
				while (pointer <= numOfBytes);
				trimmedString = input.substring(0, numOfChars);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			trimmedString = "";
		}
		return trimmedString;
	}
	/**
	 * Matches raw event codes, not TrackEventType values.
	 */
	public static boolean isPersistedData(int eventType)
	{
		return eventType == TrackEventType.APP_START.getCode()
				|| eventType == TrackEventType.FOLIO_DOWNLOAD_COMPLETE.getCode()
				|| eventType == TrackEventType.FOLIO_CONTENT_VIEW.getCode()
				|| eventType == TrackEventType.APP_CLOSE.getCode()
				|| eventType == TrackEventType.FOLIO_PURCHASE_COMPLETE.getCode()
				|| eventType == TrackEventType.APP_INSTALL.getCode()
				|| eventType == TrackEventType.FOLIO_ARTICLE_END_REACHED.getCode();
	}
}
