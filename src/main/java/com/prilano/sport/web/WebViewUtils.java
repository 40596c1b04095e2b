/*
 * Applies the settings a content-viewing WebView needs: DOM storage, a database, JavaScript, and
 * remote content debugging for debuggable builds. One shared instance is injected, and
 * applyViewerConfig keeps no state between calls.
 */
package com.prilano.sport.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {};

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public void applyViewerConfig(WebView webView) {
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat the database path is set explicitly, to a private app directory named
            // webdb.
            File dbDir = webView.getContext().getDir("webdb", Context.MODE_PRIVATE);
            webView.getSettings().setDatabasePath(dbDir.getPath());
        }
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Content debugging is switched on only from KitKat up, and only when the app's manifest
        // marks it debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
