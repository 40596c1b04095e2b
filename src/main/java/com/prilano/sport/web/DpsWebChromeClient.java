/*
 * Routes console output and alert() calls from hosted WebView content into the app log, and
 * answers database quota requests. Console messages are sorted by level onto the matching log
 * call. Alerts are logged under the JS bridge category. Unless alerts are enabled through
 * setJsAlertsEnabled, each alert is confirmed at once so no dialog appears. The alert flag is the
 * only state, and each onJsAlert call reads it.
 */
package com.prilano.sport.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {

    /**
     * Defaults to false, so alerts are suppressed until a caller opts in.
     */
    private boolean _jsAlertsEnabled = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        // ERROR, LOG and WARNING map to error, info and warning logs; any other level falls
        // through to debug. Each entry holds the message, then the source and line, e.g. "x is
        // undefined\n    at page.js:12".
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW,"%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW,"%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s",
                    consoleMessage.message(),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
        }

        // Now that we handled this message, no one else should.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
        // With alerts disabled, the alert is confirmed here and true tells the WebView it was
        // handled. With alerts enabled, returning false lets the WebView show its default dialog.
        boolean handled = !_jsAlertsEnabled;
        if (handled) {
            result.confirm();
        }
        return handled;
    }

    /**
     * The grant depends only on the estimate, e.g. an estimate of 5 MB is granted a 10 MB quota.
     * The current and total quota values are not consulted.
     */
    @Override
    public void onExceededDatabaseQuota(
            String url,
            String databaseIdentifier,
            long currentQuota,
            long estimatedSize,
            long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
        // Grant twice the estimated size requested by the database.
        quotaUpdater.updateQuota(2 * estimatedSize);
    }

    public void setJsAlertsEnabled(boolean enabled) {
        _jsAlertsEnabled = enabled;
    }
}
