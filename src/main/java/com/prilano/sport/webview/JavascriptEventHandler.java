/*
 * Callback contract for touch events that page JavaScript reports, plus a scroll check.
 */
package com.prilano.sport.webview;

public interface JavascriptEventHandler
{
    boolean canScroll(int deltaX, int deltaY, int offsetX, int offsetY);

    void onJSEvent(String action, int deltaX, int deltaY, int offsetX, int offsetY, boolean consumed);
}
