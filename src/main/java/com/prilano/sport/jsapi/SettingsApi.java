/*
 * Exposes the analytics tracking toggle and the settings screen to script under the path
 * "settingsService". getInitJson reports the current tracking state, and call handles requests
 * coming from script. onActivate subscribes to tracker-enabled changes, so later toggles are
 * pushed to script through sendUpdate.
 */
package com.prilano.sport.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.settings.SettingsActivity;
import com.prilano.sport.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService {
	private TrackerService _trackerService;
	private Signal.Handler<Boolean> _changeHandler = null;
    
    @Inject
    public SettingsApi(final TrackerService trackerService) {
    	_trackerService = trackerService;
	}
    
    @Override
    public String getName() { return "settingsService"; }
    
    @Override
	protected JSONObject getInitJson() {
		JSONObject message = null;
		
		try {
			// Builds
			// {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":<tracker
			// state>,"isSupported":true}}}}. On a JSONException the method returns null rather
			// than a partial message.
			message = new JSONObject();
			JSONObject update = new JSONObject();
			message.put("path", getName());
			
			JSONObject updateAnalytics = new JSONObject();
			updateAnalytics.put("isEnabled", _trackerService.getTrackerEnabled());
			updateAnalytics.put("isSupported", true);
			
			JSONObject analytics = new JSONObject();
			analytics.put("update", updateAnalytics);
			update.put("analytics", analytics);		
			message.put("update", update);
		} catch (JSONException e) {
			//this shouldn't really be taking place.
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			message = null;
		}
		
    	return message;
	}

	@Override
	protected void call(final JsApiAction action) {
		try {
			// getString throws JSONException when the data has no "method" key, which lands in the
			// catch below and is only logged. Any other method name is logged and ignored.
			if (action.data.getString("method").equals("displaySettingsDialog")){
				Activity activity = MainApplication.getCurrentActivity();
				Intent intent = new Intent(activity, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The reorder flag brings an existing settings activity forward instead of
				// stacking a new one; the request code is 0.
				activity.startActivityForResult(intent, 0);
	        } else {
	        	DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
	        }
		}
		catch (JSONException e)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	@Override
	public JSONObject onActivate() {
		// Each activation creates a fresh handler, stores it and adds it to the tracker signal.
		// Each dispatch sends {"path":"settingsService","update":{"isEnabled":...}} under the
		// "analytics" key.
		_changeHandler = new Signal.Handler<Boolean>() {
			@Override
			public void onDispatch(final Boolean isEnabled) {
				JSONObject message = new JSONObject();
				JSONObject update = new JSONObject();

				try {
					message.put("path", getName());
					update.put("isEnabled", isEnabled);

					message.put("update", update);
					sendUpdate(message, "analytics");
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};

		_trackerService.getTrackerEnabledSignal().add(_changeHandler);
		
		return super.onActivate();
	}
}
