package com.prilano.sport;

/**
 * Shows the intent's "url" extra in the in-app browser; the JS API's dialog opens pages here.
 */
public class WebViewActivity extends InAppBrowserActivity {
}
