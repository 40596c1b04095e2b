/*
 * Exposes methods that page script can call through the WebView's JavaScript bridge: opening a
 * URL, reporting touch events, and asking whether a scroll is allowed. Event and scroll calls go
 * straight to the JavascriptEventHandler given at construction. URL opens are routed by scheme to
 * in-app navigation or to an outside activity. navto and goto handling is posted to the UI thread
 * through ThreadUtils.
 */
package com.prilano.sport.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.UriUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Defines the interface exposed to JavaScript running within hosted WebView
 * content.  All methods defined here must be annotated with JavascriptInterface.
 */
public class DpsWebViewJavascriptInterface {

    private JavascriptEventHandler _handler;
    private String _webOverlayId;
    @Inject NavigationController _navigationController;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils _threadUtils;

    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        // Injection runs before the null check, so the fields are set even if the constructor then
        // throws. A null overlay id is accepted.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String url) {
        // Null or empty URLs are ignored without logging.
        if (!Strings.isNullOrEmpty(url)) {
            DpsLog.d(DpsLogCategory.WEBVIEW,"Attempt open in new window: %s", url);
            final Uri uri = Uri.parse(url);
            // Schemes are compared without case, so NavTo: links also count.
            if ("navto".equalsIgnoreCase(uri.getScheme())){
                // This is a NavTo
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                // this is a GoTo
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)){
                // File and HTTP URIs go to NavigationController.handleUri, with true as its second
                // argument.
                _navigationController.handleUri(uri, true);
            } else {
                // Try to find a registered protocol handler; log if none is available.
                if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
                }
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String type, int deltaX, int deltaY, int offsetX, int offsetY, boolean consumed) {
        // Events from the page script are forwarded unchanged; the offset values are not logged.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", type, deltaX, deltaY, consumed);
        _handler.onJSEvent(type, deltaX, deltaY, offsetX, offsetY, consumed);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int deltaX, int deltaY, int offsetX, int offsetY) {
        // The boolean is returned to the calling page script, so the handler decides on each call
        // whether the move may scroll.
        return _handler.canScroll(deltaX, deltaY, offsetX, offsetY);
    }
}
