/*
 * Names the three targets a gesture can be given to: the WebView, the central view, or unknown.
 */
package com.prilano.sport.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN

}
