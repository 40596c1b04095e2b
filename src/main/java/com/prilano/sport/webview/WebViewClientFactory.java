/*
 * Singleton factory that returns a new InAppBrowserClient on every call to
 * createInAppBrowserClient.
 */
package com.prilano.sport.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebViewClientFactory
{
    @Inject
    public WebViewClientFactory()
    {
    }

    public InAppBrowserClient createInAppBrowserClient()
    {
        return new InAppBrowserClient();
    }
}
