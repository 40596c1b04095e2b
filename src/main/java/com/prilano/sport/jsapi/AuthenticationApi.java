/*
 * Exposes sign-in state to JavaScript and lets scripts open the sign-in screen. getInitJson sends
 * the current state together with the service path. onActivate subscribes to the provider's
 * authentication signal and, when the provider is an EntitlementService, also to its token signal;
 * each dispatch pushes a fresh update through sendUpdate. getUpdateJson builds both the init
 * message and the pushed updates, so they share one shape. call handles only displaySignIn.
 */
package com.prilano.sport.jsapi;

import android.app.Activity;

import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {
    private AuthenticationProvider _authenticationProvider;
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            public void onDispatch(Boolean isAuthenticated) {
                try {
                    // With a null path, org.json drops the path key, so pushed updates carry only
                    // the update object. That object holds the dispatched authentication flag plus
                    // the provider's current userName and token.
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };

        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        // Token updates exist only for EntitlementService providers, since only that type exposes
        // a token signal here.
        if (_authenticationProvider instanceof EntitlementService) {
            _tokenChangedHandler = new Signal.Handler<String>() {
                public void onDispatch(String token) {
                    try {
                        // The dispatched token is ignored, and getTokenUpdateJson re-reads the
                        // token from the service. Its payload contains only token, with no
                        // authentication flag or userName.
                        sendUpdate(getTokenUpdateJson(null));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };

            EntitlementService entitlementService = ((EntitlementService) _authenticationProvider);
            entitlementService.getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }

        return super.onActivate();
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            final String method = action.data.getString("method");

            if (method.equals("displaySignIn")) {
                // Signed-in users get nothing. The screen opens only when the current activity is
                // a LibraryActivity; any other activity, or none, drops the request silently.
                if (!_authenticationProvider.isAuthenticated()) {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity) {
                        // showAuthentication is posted to the activity's UI thread instead of
                        // running on whatever thread delivered the call.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((LibraryActivity) currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        return getUpdateJson(path, null);
    }

    /**
     * Example: an EntitlementService with token "t" and no user name, called as
     * getUpdateJson("authenticationService", true), gives {path:"authenticationService",
     * update:{isUserAuthenticated:true, userName:"", token:"t"}}. A null isAuthenticated omits the
     * first two update fields. A non-entitlement provider yields token "".
     */
    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
        String token = null;
        String userName = null;

        JSONObject root = new JSONObject();
        JSONObject update = new JSONObject();

        AuthenticationProvider authenticationProvider = _authenticationProvider;
        if (authenticationProvider instanceof EntitlementService) {
            EntitlementService entitlementService = ((EntitlementService) authenticationProvider);
            token = entitlementService.getToken();
            userName = entitlementService.getUserName();
        }

        root.put("path", path);

        if (isAuthenticated != null) {
            update.put("isUserAuthenticated", isAuthenticated);

            // Intentionally set the userName field to empty string instead of null
            update.put("userName", userName != null ? userName : "");
        }

        // Intentionally set the token field to empty string instead of null
        update.put("token", token != null ? token : "");

        root.put("update", update);

        return root;
    }
}
