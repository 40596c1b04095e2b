/*
 * Builds the lifecycle delegates for HTML assets and web overlays as a single injectable
 * singleton. The delegate constructors are package-private, so code outside this package creates
 * them through these methods. Each method passes its arguments straight to the matching
 * constructor and returns a new delegate on every call.
 */
package com.prilano.sport.content.delegates;

import com.prilano.sport.content.HtmlAssetView;
import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.content.overlays.web.WebOverlayView;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creation of content lifecycle delegates.
 */
@Singleton
public class ContentLifecycleDelegateFactory {

    @Inject
    public ContentLifecycleDelegateFactory()
    {
    }

    /**
     * Returns a new delegate bound to the given HTML view; nothing is cached, so calling twice for
     * one view gives two independent delegates.
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(final HtmlAssetView htmlAssetView, final LoadPriority.ContentType contentType, final SignalFactory signalFactory)
    {
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
    }

    /**
     * Passes the auto-start flag and delay, in seconds, through unchanged; the delegate uses a
     * zero delay to decide whether to load as soon as the overlay is near or in view.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(final WebOverlayView webOverlayView,
                                                                         final boolean shouldAutoStart,
                                                                         final int autoStartDelaySeconds,
                                                                         final Executor targetedExecutor,
                                                                         final ActivityLifecycleService activityLifecycleService,
                                                                         final SignalFactory signalFactory) {
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelaySeconds, targetedExecutor, activityLifecycleService, signalFactory);
    }
}
