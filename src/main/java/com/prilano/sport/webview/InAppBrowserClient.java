/*
 * WebView client that keeps every link in the same WebView: the view loads each URL itself, and
 * returning true stops the default handling.
 */
package com.prilano.sport.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
