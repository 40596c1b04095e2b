/*
 * Connects a WebView page to a set of named JsApiService objects. The page calls out with JSON
 * events, and processJson handles three of them: BridgeInitialized records where the page's bridge
 * object lives, the subclass's ready event stores the API version and id and activates every
 * service, and the actions event routes each action to the service named by its destination.
 * Outgoing data is serialized and run on the UI thread as a javascript: URL that calls input on
 * the recorded bridge object. BridgeInitialized therefore has to arrive before anything is sent.
 */
package com.prilano.sport.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.utils.Version;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsApiMediator {

    /**
     * Size threshold in characters for outgoing messages; 1048576 is 1024 * 1024.
     */
    public static int MESSAGE_CHUNK_SIZE = 1048576;
    /**
     * Services are keyed by their getName value; LinkedHashMap keeps insertion order, which is the
     * order in which services are activated and their init data is placed in the _initialize
     * array.
     */
    protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

    @Inject ThreadUtils _threadUtils;

    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;
    private WebView _webView = null;

    public JsApiMediator(WebView webView) {
        _webView = webView;
        // Injection happens inside this constructor, so _threadUtils and any fields the graph
        // injects into this instance are set before a subclass constructor body runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Accepts either one event object or an array of them, and ignores any other top-level JSON
     * value. A parse or lookup failure logs the whole message, so array elements after a bad one
     * are dropped while earlier ones have already been processed.
     */
    @JavascriptInterface
    public void out(String message) {
        try {
            JSONTokener tokenizer = new JSONTokener(message);
            Object jsonObject = tokenizer.nextValue();

            if (jsonObject instanceof JSONArray) {
                JSONArray arr = (JSONArray)jsonObject;
                int l = arr.length();
                for (int i = 0; i < l; ++i) {
                    processJson(arr.getJSONObject(i));
                }
            } else if (jsonObject instanceof JSONObject) {
                processJson((JSONObject)jsonObject);
            }

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", message);
        }
    }

    /**
     * Writes the dotted path into the caller's data object itself, then wraps it in a one-element
     * array sent with type _update, for example with path libraryService.folioMap.
     */
    public void sendJsonUpdate(JSONObject data, String path) {

        try {
            data.put("path", path);

            JSONArray arr = new JSONArray();
            arr.put(data);

            sendToBridge(arr, "_update");

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

    }

    /**
     * Both event types are empty by default, so these branches only match an event whose type is
     * the empty string; subclasses return their own event names.
     */
    protected String getJsApiReadyEventType() {
        return "";
    }

    protected String getJsApiActionsEventType() {
        return "";
    }

    private void initializeServices() {
        JSONArray initMessage = new JSONArray();

        Collection<JsApiService> services = _services.values();
        for (JsApiService service : services) {
            // A service that returns null from activate is left out of the _initialize array.
            JSONObject initData = service.activate(this);
            if (initData != null) {
                initMessage.put(initData);
            }
        }

        sendToBridge(initMessage, "_initialize");
    }

    private void processJson(JSONObject json) throws JSONException {

        // A missing event object or type throws JSONException, which out catches and logs.
        JSONObject event = json.getJSONObject("event");
        String type = event.getString("type");

        // BridgeInitialized is checked first, so it keeps its meaning even if a subclass returns
        // that same name.
        if (type.equals("BridgeInitialized")) {
            _bridgeLocation = event.getString("bridgeLocation");
        } else if (type.equals(getJsApiReadyEventType())) {
            _apiVersion = Version.fromString(event.getString("version"));
            _apiId = event.getString("id");
            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
            initializeServices();
        } else if (type.equals(getJsApiActionsEventType())) {

            JSONArray actions = event.getJSONArray("actions");

            int l = actions.length();
            for (int i = 0; i < l; ++i) {
                JsApiAction action = new JsApiAction(actions.getJSONObject(i));
                // Actions whose destination names no registered service are skipped without
                // logging.
                if (_services.containsKey(action.getDestination())) {
                    JsApiService service = _services.get(action.getDestination());
                    service.processAction(action);
                }
            }
        }

    }

    private boolean canSendPartialInput() {

        if (_canSendPartialInput == null) {
            // The result is computed once and cached. Versions up to and including 1.0 give false
            // and anything higher gives true, so 1.1 gives true. It reads _apiVersion, which is
            // set by the ready event.
            _canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) <= 0 ? false : true;
        }

        return _canSendPartialInput;
    }

    private void sendToBridge(JSONArray messages, String messageType) {

        final String messageString = messages.toString();

        if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {
            // Chunked sending is not implemented; the whole message is sent at once.
        }

        // out runs off the UI thread, and WebView calls must be made on the UI thread, so the
        // script is posted there.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, bridge location window.bridge and type _update give
                // window.bridge.input([...],'_update'). Locale.US keeps the formatting independent
                // of the device locale.
                String script = String.format(Locale.US, "%s.input(%s,'%s')", _bridgeLocation, messageString, messageType);
                // loadUrl decodes percent escapes in javascript: URLs, so each % is sent as %25 to
                // reach the script unchanged; for example, "a%b" becomes "a%25b".
                _webView.loadUrl("javascript:" + script.replace("%", "%25"));
            }
        });
    }

    public String getId() {
        return _apiId;
    }
}
