/*
 * Relays analytics calls from JavaScript to TrackerService. The bridge hands call a JsApiAction
 * whose data carries a method name and an event object. call reads the variables inside that
 * event, picks one of three tracking paths by method name, and forwards the variables as strings.
 * For custom events, getCustomEventType turns the event name into a TrackEventType or null.
 * getInitJson only announces the service path.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.analytics.PurchaseType;
import com.prilano.sport.analytics.TrackEventType;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {

	/**
	 * Set once in the constructor and used by each tracking branch in call.
	 */
	TrackerService _trackerService;
	
	@Inject
	AnalyticsApi(TrackerService trackerService)
	{
		_trackerService = trackerService;
	}
	
	@Override
	public String getName() 
	{
		return "analyticsService";
	}

	@Override
	protected JSONObject getInitJson() 
	{
		// Returns {"path":"analyticsService"} on success and null if building it throws.
		JSONObject json = null;
		try 
		{
			json = new JSONObject();
			json.put("path", getName());
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			json = null;
		}
		return json;
	}

	@Override
	protected void call(JsApiAction action)
	{
		try
		{
			// All three lookups throw when their key is missing. A payload without event or
			// event.variables therefore lands in the catch below and nothing is tracked, even for
			// a method name that would otherwise only log the unsupported warning.
			final String method = action.data.getString("method");
			final JSONObject event = action.data.getJSONObject("event");
			final JSONObject variables = event.getJSONObject("variables");
			
			if (method.equals("trackPurchaseStart")) {
				// optString yields an empty string for absent variables, so missing fields arrive
				// as "" rather than null. The sixth argument, the price slot, is fixed to "" here,
				// while the complete branch passes purchasePrice.
				_trackerService.trackFolioPurchaseExtra(
						TrackEventType.FOLIO_PURCHASE_START,
						PurchaseType.fromString(variables.optString("entitlementCategory")),
						variables.optString("productId"),
						"",
						variables.optString("folioManifestId"),
						"", //price
						null,
						null,
						variables.optString("screenId"),
						variables.optString("stackId"),
						variables.optString("stackTitle"),
						variables.optString("customVariable1"),
						variables.optString("customVariable2"),
						variables.optString("customVariable3"),
						variables.optString("customVariable4"),
						variables.optString("customVariable5"),
						variables.optString("customVariable6"),
						variables.optString("customVariable7"),
						variables.optString("customVariable8"),
						variables.optString("customVariable9"),
						variables.optString("customVariable10")
				);
			} else if (method.equals("trackPurchaseComplete")) {
				// Same argument layout as the start branch except for the event type and the sixth
				// argument, which here carries purchasePrice.
				_trackerService.trackFolioPurchaseExtra(
						TrackEventType.FOLIO_PURCHASE_COMPLETE,
						PurchaseType.fromString(variables.optString("entitlementCategory")),
						variables.optString("productId"),
						"",
						variables.optString("folioManifestId"),
						variables.optString("purchasePrice"),
						null,
						null,
						variables.optString("screenId"),
						variables.optString("stackId"),
						variables.optString("stackTitle"),
						variables.optString("customVariable1"),
						variables.optString("customVariable2"),
						variables.optString("customVariable3"),
						variables.optString("customVariable4"),
						variables.optString("customVariable5"),
						variables.optString("customVariable6"),
						variables.optString("customVariable7"),
						variables.optString("customVariable8"),
						variables.optString("customVariable9"),
						variables.optString("customVariable10")
				);
			} else if (method.equals("trackCustomEvent")) {
				// analyticsEvent is read from the event object, not from variables. An unmapped
				// name such as customEvent11 yields null, and the event is then skipped with no
				// log.
				TrackEventType customEventType = getCustomEventType(event.optString("analyticsEvent"));
				if (customEventType != null) {
					_trackerService.trackCustom(
							customEventType,
							variables.optString("productId"),
							variables.optString("folioManifestId"),
							variables.optString("purchasePrice"),
							variables.optString("screenId"),
							variables.optString("stackId"),
							variables.optString("stackTitle"),
							variables.optString("customVariable1"),
							variables.optString("customVariable2"),
							variables.optString("customVariable3"),
							variables.optString("customVariable4"),
							variables.optString("customVariable5"),
							variables.optString("customVariable6"),
							variables.optString("customVariable7"),
							variables.optString("customVariable8"),
							variables.optString("customVariable9"),
							variables.optString("customVariable10")
					);
				}
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		} 
		catch (JSONException e) 
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	/**
	 * Maps the exact names customEvent1 through customEvent10 to CUSTOM_EVENT1 through
	 * CUSTOM_EVENT10; for example, "customEvent3" gives CUSTOM_EVENT3. The match is case-sensitive
	 * and whole-string, so "CustomEvent3" or "customEvent3 " returns null, as does null input.
	 */
	private TrackEventType getCustomEventType(String eventName) {
		TrackEventType customEventType = null;
		
		if(eventName != null)
		{
			if (eventName.equals("customEvent1")) {
				customEventType = TrackEventType.CUSTOM_EVENT1;
			} else if (eventName.equals("customEvent2")) {
				customEventType = TrackEventType.CUSTOM_EVENT2;
			} else if (eventName.equals("customEvent3")) {
				customEventType = TrackEventType.CUSTOM_EVENT3;
			} else if (eventName.equals("customEvent4")) {
				customEventType = TrackEventType.CUSTOM_EVENT4;
			} else if (eventName.equals("customEvent5")) {
				customEventType = TrackEventType.CUSTOM_EVENT5;
			} else if (eventName.equals("customEvent6")) {
				customEventType = TrackEventType.CUSTOM_EVENT6;
			} else if (eventName.equals("customEvent7")) {
				customEventType = TrackEventType.CUSTOM_EVENT7;
			} else if (eventName.equals("customEvent8")) {
				customEventType = TrackEventType.CUSTOM_EVENT8;
			} else if (eventName.equals("customEvent9")) {
				customEventType = TrackEventType.CUSTOM_EVENT9;
			} else if (eventName.equals("customEvent10")) {
				customEventType = TrackEventType.CUSTOM_EVENT10;
			}
		}
		
		return customEventType;
	}
}
