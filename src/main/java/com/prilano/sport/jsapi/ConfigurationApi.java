/*
 * Gives JavaScript the app's identity and versions, and answers whether a URL can be opened.
 * getInitJson sends the application id, the marketing version and the viewer version. call handles
 * canOpenURL: it asks ExternalIntentHandler through canUrlBeOpened and replies with the request's
 * callback id, so the script can match the answer to its request.
 */
package com.prilano.sport.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {
    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils,
                            ExternalIntentHandler externalIntentHandler) {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "configurationService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject update = new JSONObject();

            json.put("path", getName());
            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            if (action.data.getString("method").equals("canOpenURL")) {
                String url = action.data.getString("url");
                String callbackId = action.data.getString("callbackId");
                // Both url and callbackId must be non-empty. Missing keys throw from getString and
                // are logged below, while empty strings send no reply at all, so no answer reaches
                // the script for that request.
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject json = new JSONObject();
                    JSONObject update = new JSONObject();

                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(url));
                    // The reply has no path key, unlike the init message; only the callbackId ties
                    // it to the request.
                    json.put("update", update);
                    sendUpdate(json);
                }

            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Any exception from parsing or from the handler check is swallowed and reported as false, so
     * a malformed URL reads as not openable.
     */
    private boolean canUrlBeOpened(String url) {
        boolean result = false;
        try {
            Uri uri = Uri.parse(url);
            result = _externalIntentHandler.canHandleUri(uri);
        } catch (Exception e) {
        }

        return result;
    }
}
