/*
 * Web view that hosts the bundled library page, which reaches native code through a
 * LibraryApiMediator. The constructor injects its helpers, applies the shared viewer config and
 * sets the zoom and viewport options. Once inflated, the view loads the page and routes
 * navigation. URIs that UriUtils.isFileUri accepts load in place. Any other URI goes to
 * ExternalIntentHandler, and the WebView does not load it.
 */
package com.prilano.sport.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.jsapi.LibraryApiMediator;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.UriUtils;
import com.prilano.sport.web.DpsWebChromeClient;
import com.prilano.sport.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView {
    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @SuppressLint("NewApi")
    public HtmlLibraryView (Context context, AttributeSet attrs) {
        super(context, attrs);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        // Must follow inject, because _webViewUtils is null until then.
        _webViewUtils.applyViewerConfig(this);

        // The setter exists only from API 16 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Overview mode with a wide viewport lays the page out at its own viewport width and
        // scales it to fit. Zoom works with pinch gestures while the on-screen buttons stay
        // hidden.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate () {
        // Added before loadUrl so the bridge is present when the page loads.
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        loadUrl("file:///android_asset/library/index.html");

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString){
                boolean consumeEvent = false;

                Uri uri = Uri.parse(urlString);

                // Returning true cancels the load in this view after the URI is handed off; false
                // lets the WebView load it itself.
                if (!UriUtils.isFileUri(uri)){
                    _externalIntentHandler.handleUri(uri);
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", urlString);
                    consumeEvent = true;
                }
                else{
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", urlString);
                }

                return consumeEvent;
            }
        });

        DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
        webChromeClient.setJsAlertsEnabled(true);
        setWebChromeClient(webChromeClient);
    }
}
