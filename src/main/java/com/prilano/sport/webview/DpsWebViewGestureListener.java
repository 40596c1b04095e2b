/*
 * Decides which touch gestures a DpsAbstractWebView claims, and turns a tap on a hidden view into
 * a content load. onDown starts overlay tracking and claims the event when the view is hidden or
 * accepts user interaction. onSingleTapConfirmed loads the content while the view is still hidden,
 * and records a URL click for HTTP web overlays. Scrolls are passed through unchanged so the
 * WebView scrolls itself.
 */
package com.prilano.sport.webview;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.analytics.UrlDestination;
import com.prilano.sport.content.overlays.web.WebOverlayView;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.WebviewOverlay;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.folioview.gesture.OnGestureListener;
import com.prilano.sport.utils.UriUtils;

import javax.inject.Inject;

/*
 * Gesture listener for the WebView. This handles the gestures for
 * the WebView.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

	private final DpsAbstractWebView _dpsWebView;
    @Inject TrackerService _trackerService;

	DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
        // The tracker service is injected here from the application graph, so it is set before any
        // gesture arrives.
        MainApplication.getApplication().getApplicationGraph().inject(this);
	}

    @Override
    public boolean onDown(MotionEvent e) {
        // For analytics tracking
        boolean handledDown = true;
        // Only WebOverlayView instances have a tracker. trackStart is called on every down event,
        // whatever is returned below.
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView)_dpsWebView).getTracker().trackStart(false);
        }

        // When we're not visible, always claim the down event so a tap can load the content.
        if (_dpsWebView.getVisibility() == View.VISIBLE) {
        	handledDown = _dpsWebView.isUserInteractionEnabled();
        }

        return handledDown;
    }

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Only load the content on tap while we're not visible yet.
        boolean handledTap = false;
		// Once the view is visible, taps return false and are left to others. While it is hidden
		// the tap is claimed even if loadContent fails.
		if (_dpsWebView.getVisibility() != View.VISIBLE) {
            if (_dpsWebView.loadContent()) {
                if (_dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                    Uri uri = overlay.uri;
                    // Only URIs that UriUtils treats as HTTP are counted as clicks, tagged as
                    // opened in the web viewer with the overlay's id.
                    if (UriUtils.isHttpUri(uri)) {
                        _trackerService.trackURLClicks(
                                uri.toString(),
                                UrlDestination.IN_WEB_VIEWER,
                                overlay.id,
                                OverlayType.WEBVIEW);
                    }
                }
			}
            handledTap = true;
		}

		return handledTap;
	}

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scroll) {
        //The scroll is handled by the WebView itself.
        DpsLog.d(DpsLogCategory.WEBVIEW,"WebOverlayView allowScroll [%d, %d]", scroll.x, scroll.y);
        return scroll;
    }

}
