package com.prilano.sport.foliomodel;

import android.net.Uri;

/**
 * Overlay used to show web content.
 */
public class WebviewOverlay extends Overlay {

    /**
     * Indicates if the webview height should be adjusted for the soft-key overlay at the bottom.
     */
    public boolean hasSoftBottom = false;
    /**
     * The autoplay fields mirror those on VideoOverlay but are declared separately, because the
     * two classes share only Overlay.
     */
    public boolean autoStart = false;
    public int autoStartDelay = 0;

    public boolean useTransparentBackground = false;
    public boolean userInteractionEnabled = true;
    public boolean scaleContentToFit = false;
    public boolean isTrustedContent = false;

    public Uri uri;

    public WebviewOverlay(String id) {
        super(id);
    }
}
