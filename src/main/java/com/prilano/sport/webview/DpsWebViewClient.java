/*
 * Steers WebView navigation and runs bridge scripts in every page. shouldOverrideUrlLoading sends
 * navto and goto links to the NavigationController, blocks links that UriUtils can't resolve, and
 * lets only other resolvable links load. On each page start and finish, scripts are read from app
 * assets and run in the page. The finish step also patches a flag into one script and then calls
 * onPageFinished on the DpsAbstractWebView. Injected fields are filled in the constructor from the
 * application graph.
 */
package com.prilano.sport.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

    @Inject
    NavigationController _navigationController;

    @Inject
    NetworkUtils _networkUtils;

    public DpsWebViewClient() {
        // Both injected fields are set here, so they are ready before any WebView callback uses
        // them.
        MainApplication mainApplication = (MainApplication) MainApplication.getAppContext();
        mainApplication.getApplicationGraph().inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Returning true keeps the WebView from loading the URL. Resolvability is checked first,
        // so a navto or goto link that fails it is dropped rather than handled. Schemes match
        // without case, so NAVTO: counts as navto.
        boolean overrideUrl = true;
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        } else if ("navto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleNavToUri(uri);
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleGoToUri(uri);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
            overrideUrl = false;
        }

        return overrideUrl;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        // After logging, the default handling still runs.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // about:blank gets no scripts.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // The early bridge script runs here, ahead of the fuller set injected in
            // onPageFinished.
            String js = readFile(view, "webview/adobe_event_bridge_early.js");
            injectJavascript(view, js);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // Any non-blank page must be hosted in a DpsAbstractWebView, since the view is cast to
        // that type after the scripts run.
        if (!url.equals("about:blank")) {

            String js = readFile(view, "webview/adobe_event_bridge.js");
            // The placeholder token becomes the text true or false: true below Jelly Bean (API 15
            // and lower), false from API 16 up.
            js = js.replace("VALUE_FROM_JAVA__IS_API_15", Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN));
            injectJavascript(view, js);

            // The scripts run in a fixed order: the bridge first, then the DOM walk, then the
            // new-window script.
            js = readFile(view, "webview/adobedps_walk_dom_elements.js");
            injectJavascript(view, js);

            js = readFile(view, "webview/adobedps_new_windows.js");
            injectJavascript(view, js);

            ((DpsAbstractWebView)view).onPageFinished();
        }
    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView webView, String js) {
        // Before KitKat, script runs through a javascript: URL; from KitKat on, evaluateJavascript
        // is used and its result is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + js);
        } else {
            webView.evaluateJavascript(js, null);
        }
    }

    private String readFile(WebView view, String path) {
        // Closer closes the asset stream in finally, whether reading succeeds or not. On an
        // IOException the error is logged and null is returned; errors from closing are ignored.
        Closer closer = Closer.create();
        String content = null;
        try {
            InputStream in = closer.register(view.getContext().getAssets().open(path));
            content = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", path);
        } finally {
            try {
                closer.close();
            } catch (IOException e) {}
        }
        return content;
    }
}
