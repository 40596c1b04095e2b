/*
 * Shows one HTML asset in a web view. It points the view at the asset's uri, scales content to
 * fit, uses an opaque background and allows user interaction. Its lifecycle delegate comes from
 * the injected factory and starts out with this view as a visibility blocker. Anchor navigation
 * sets the page hash through JavaScript on the UI thread. An optional analytics tracker receives
 * every vertical scroll offset, plus the content and view heights once both are positive.
 */
package com.prilano.sport.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.prilano.sport.analytics.AnalyticsFolioController;
import com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.concurrent.CalledFromWrongThreadException;
import com.prilano.sport.utils.concurrent.ThreadUtils;
import com.prilano.sport.webview.DpsAbstractWebView;

import org.json.JSONObject;

import javax.inject.Inject;

/*
 * An object to represent a view showing an HTML Asset.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ThreadUtils _threadUtils;

    private final Asset _asset;
    private AnalyticsFolioController _analyticsContentTracker;
    private final LoadPriority.ContentType _contentType;
    private boolean _shouldNotifyContentHeightChanges;

    /**
     * Throws IllegalArgumentException for a null asset or an asset whose size is null.
     */
    public HtmlAssetView(final Context context, final Asset asset, LoadPriority.ContentType contentType, String namedAnchor, boolean readingApiEnabled, SignalFactory signalFactory, ActivityLifecycleService lifecycleService) {
        super(context, "HTMLArticle", lifecycleService);
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _contentType = contentType;
        _namedAnchor.set(namedAnchor);
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false; // Do not use transparent background for HTML

        _userInteractionEnabled = true;

        // Relies on _contentLifecycleDelegateFactory already being set when the constructor body
        // runs.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);

        // The view begins as its own visibility blocker, so content is held back until that
        // blocker is removed.
        _lifecycleDelegate.addVisibilityBlocker(this);
        setReadingApiEnabled(readingApiEnabled);
    }

    // do nothing
    @Override
    public void setViewportWhenScaled(Rect rect, boolean force) {
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String namedAnchor) {
        // On KitKat and later the script runs through evaluateJavascript with no result callback;
        // on older versions it is loaded as a javascript: URL. Calling it off the UI thread throws
        // CalledFromWrongThreadException.
        if (_threadUtils.isMainThread()) {
            // Quote the anchor as a JavaScript string literal so it cannot break out of the script
            String jsNavToNamedAnchor = "window.location.hash=" + JSONObject.quote(namedAnchor) + ";";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                evaluateJavascript(jsNavToNamedAnchor, null);
            } else {
                loadUrl("javascript:" + jsNavToNamedAnchor);
            }
        } else {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
    }

    /**
     * The flag decides whether invalidate will report the content height to this tracker.
     */
    public void setAnalyticsContentTracker(final AnalyticsFolioController analyticsContentTracker, final boolean shouldNotifyContentHeightChanges) {
        _analyticsContentTracker = analyticsContentTracker;
        _shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges) {
            final int contentHeight = getContentHeight();
            final int viewHeight = getHeight();
            if (contentHeight > 0 && viewHeight > 0) {
                _shouldNotifyContentHeightChanges = false;
                _analyticsContentTracker.htmlContentHeightUpdated(contentHeight, viewHeight);
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int prevScrollX, int prevScrollY) {
        super.onScrollChanged(scrollX, scrollY, prevScrollX, prevScrollY);
        if (_analyticsContentTracker != null) {
            _analyticsContentTracker.markPageViewedForHtmlContent(scrollY);
        }
    }

    /**
     * Clears both fields, so neither invalidate nor scrolling reaches any tracker afterward.
     */
    public void detachAnalyticsContentTracker() {
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }

}
