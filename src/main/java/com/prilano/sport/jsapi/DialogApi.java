/*
 * Bridges a JavaScript "dialogService" request either to an in-app web view or to the injected
 * ExternalIntentHandler. The singleton keeps that handler from construction onward. call reads
 * "method" and "url" from the action data. "open" goes to openUrl, which starts WebViewActivity
 * from whichever activity MainApplication reports as current. "openExternal" hands the parsed URI
 * to the handler.
 */
package com.prilano.sport.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.prilano.sport.MainApplication;
import com.prilano.sport.WebViewActivity;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        // The init payload holds only the service path. If building it throws, the error is logged
        // and null is returned rather than a partly built object.
        JSONObject initJson = null;

        try {
            initJson = new JSONObject();
            initJson.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // Both keys are read with getString, so a missing "method" or "url" throws
            // JSONException. That exception is only logged, and no branch runs.
            String openMethod = action.data.getString("method");
            String folioUrl = action.data.getString("url");

            if (openMethod.equals("open")) { // Open in same app
                openUrl(folioUrl);
            } else if (openMethod.equals("openExternal")) {
                _externalIntentHandler.handleUri(Uri.parse(folioUrl));
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void openUrl(String folioUrl) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        // A start needs an activity context, so without a current activity the request is dropped
        // after logging.
        if (currentActivity != null) {
            Intent i = new Intent(currentActivity, WebViewActivity.class);
            i.putExtra("url", folioUrl);
            // With this flag, an existing WebViewActivity in the task is brought forward rather
            // than a second instance being stacked on top.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(i);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
