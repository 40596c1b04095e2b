/*
 * Parses one bridge message, and all three keys are required. getDestination returns the path
 * before its first dot, so "folioDataService.call" gives "folioDataService".
 */
package com.prilano.sport.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {

    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject json) throws JSONException {
        action = json.getString("action");
        path = json.getString("path");
        data = json.getJSONObject("data");
    }

    public String getDestination() {
        return _pathPattern.split(path)[0];
    }
}
