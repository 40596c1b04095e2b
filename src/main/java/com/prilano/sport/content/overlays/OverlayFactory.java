/*
 * Turns folio overlay model objects into view objects for one article and one orientation.
 * contentForOverlay picks a view class from the overlay's runtime type and hands it the injected
 * services it needs. Image overlays can be stacked as thumbnail, main and PDF viewport layers
 * inside a crossfade view. Hyperlinks are rewritten into button overlays and sent through the
 * button path. Multi-state views and state views receive the factory itself, and the factory's
 * singleton scope means every view it builds shares the same service instances.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.content.RendererFactory;
import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.content.overlays.web.WebOverlayView;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.AudioOverlay;
import com.prilano.sport.foliomodel.ButtonOverlay;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.HyperlinkOverlay;
import com.prilano.sport.foliomodel.ImageOverlay;
import com.prilano.sport.foliomodel.ImagePanOverlay;
import com.prilano.sport.foliomodel.ImageSequenceOverlay;
import com.prilano.sport.foliomodel.MultiStateOverlay;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.OpenLinkAction;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.PdfAsset;
import com.prilano.sport.foliomodel.RasterAsset;
import com.prilano.sport.foliomodel.ScrollableFrameOverlay;
import com.prilano.sport.foliomodel.VideoOverlay;
import com.prilano.sport.foliomodel.WebviewOverlay;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.folioview.model.VideoOverlayViewModel;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.pdf.PdfManager;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.MediaUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The fields are package-private so the inject adapter in this package can assign them, and they
 * stay null until the graph has injected this instance.
 */
@Singleton
public class OverlayFactory {

    @Inject MediaUtils                  _mediaUtils;

    @Inject ActivityLifecycleService    _activityLifecycleService;

    @Inject FolioViewUtils              _folioViewUtils;

    @Inject OverlayBindingActionService _bindingService;

    @Inject RendererFactory             _rendererFactory;

    @Inject FolioViewModel              _folioViewModel;

    @Inject BitmapFactory               _bitmapFactory;

    @Inject PdfManager                  _pdfManager;

    @Inject SignalFactory               _signalFactory;

    @Inject BitmapUtils                 _bitmapUtils;

    @Inject ThreadUtils                 _threadUtils;

    @Inject BackgroundExecutor          _executor;

    @Inject MediaPlaybackManager        _mediaManager;

    /**
     * The instanceof checks run in order and the first match wins. The result is null for any
     * unlisted overlay type, for an image overlay with no asset for the orientation, and for a
     * hyperlink with no bounds for it, so callers must handle a null view.
     */
    public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore overlayDataStore, Orientation orientation) {
        IOverlayView overlayView = null;

        if (overlay instanceof ImageOverlay) {
            overlayView = contentForImageOverlay(context, article, (ImageOverlay) overlay, orientation);
        } else if (overlay instanceof HyperlinkOverlay) {
            overlayView = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay, overlayDataStore, orientation);
        } else if (overlay instanceof MultiStateOverlay) {
            overlayView = contentForContainerOverlay(context, article, (MultiStateOverlay) overlay, overlayDataStore, orientation);
        } else if (overlay instanceof ButtonOverlay ) {
            overlayView = contentForButtonOverlay(context, article, (ButtonOverlay) overlay, overlayDataStore, orientation);
        } else if (overlay instanceof WebviewOverlay ) {
            overlayView = new WebOverlayView(context, article, (WebviewOverlay) overlay, overlayDataStore, _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof VideoOverlay) {
            // The video view is built from the folio view model's object for this overlay and
            // article, not from the raw overlay. If getOverlay returned anything other than a
            // VideoOverlayViewModel, the cast would throw ClassCastException.
            overlayView = new VideoOverlayView(context, article, (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article), orientation, _bindingService, _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof ScrollableFrameOverlay ) {
            overlayView = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay) overlay,orientation, _signalFactory);
        }else if (overlay instanceof ImageSequenceOverlay) {
            overlayView = new ImageSequenceOverlayView(article, (ImageSequenceOverlay) overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
        }else if (overlay instanceof ImagePanOverlay) {
            overlayView = new ImagePanOverlayView(context, article, (ImagePanOverlay) overlay, orientation, _signalFactory);
        }else if (overlay instanceof AudioOverlay) {
            overlayView = new AudioOverlayView(context, article, (AudioOverlay) overlay, orientation, _bindingService,_executor, _activityLifecycleService, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
        }
        return overlayView;
    }

    /**
     * Builds up to three layers from one ImageOverlay. A PDF asset with a thumbnail gives a
     * thumbnail layer, a main layer and a viewport layer, all wrapped in one CrossfadeOverlayView.
     * A raster asset without a thumbnail gives a single unwrapped ImageOverlayView. A PDF without
     * a thumbnail still gets a crossfade, with a null thumbnail layer.
     */
    private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay imageOverlay, Orientation orientation) {
        Asset backgroundAsset = null;
        Asset backgroundAssetThumbnail = null;
        IOverlayView content = null;

        // Any orientation other than PORTRAIT reads the landscape fields.
        if (orientation == Orientation.PORTRAIT) {
            backgroundAsset = imageOverlay.portraitAsset;
            backgroundAssetThumbnail = imageOverlay.portraitPdfThumbnail;
        } else {
            backgroundAsset = imageOverlay.landscapeAsset;
            backgroundAssetThumbnail = imageOverlay.landscapePdfThumbnail;
        }

        // A missing main asset ends the method even when a thumbnail exists, because the main
        // layer and the PDF check both depend on it.
        if (backgroundAsset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
            return content;
        }

        boolean isAssetPdf = backgroundAsset instanceof PdfAsset;
        ImageOverlayView thumbOverlay = null;

        if (backgroundAssetThumbnail != null) {
            // For a PDF, the thumbnail layer's renderer is made for the thumbnail asset itself.
            // Otherwise the renderer is made for the full background asset, while the view still
            // receives the thumbnail asset. The last argument is false for PDFs and true
            // otherwise, and it is the same in all three layers.
            thumbOverlay = new ImageOverlayView(context, article, imageOverlay, backgroundAssetThumbnail, orientation,
                    isAssetPdf ? _rendererFactory.rendererForAsset(article, backgroundAssetThumbnail) : _rendererFactory.rendererForAsset(article, backgroundAsset),
                    LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, !isAssetPdf);
        }

        // A PDF main layer uses the PDF renderer with its last flag false, while the viewport
        // layer below makes the same call with it true. Other asset types use the generic
        // renderer.
        content = new ImageOverlayView(context, article, imageOverlay, backgroundAsset, orientation,
                isAssetPdf ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)backgroundAsset, true, false) : _rendererFactory.rendererForAsset(article, backgroundAsset),
                LoadPriority.ContentType.OVERLAY, _signalFactory, !isAssetPdf);

        ImageOverlayView viewportOverlay = null;

        // Add a viewport overlay on top of the others when dealing with PDFs
        if (isAssetPdf) {
            viewportOverlay = new ImageOverlayView(context, article, imageOverlay, backgroundAsset, orientation,
                    _rendererFactory.rendererForPdfAsset(article, (PdfAsset) backgroundAsset, true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, !isAssetPdf);
        }

        // Wrapping happens only when an extra layer exists. The result is either the bare main
        // layer or a crossfade holding the thumbnail, main and viewport layers in that argument
        // order.
        if ((viewportOverlay != null) || (thumbOverlay != null)) {
            content = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbOverlay, content, viewportOverlay, _signalFactory, article, imageOverlay, -1);
        }

        String contentDescription = imageOverlay.contentDescriptionForAutomation;

        // The description goes on the outermost view, which is the crossfade wrapper whenever one
        // was made.
        if (contentDescription != null) {
            content.getView().setContentDescription(contentDescription);
        }

        return content;
    }

    /**
     * Converts a hyperlink into a ButtonOverlay with the same id, both bounds and a click binding.
     * That binding opens the link using the hyperlink's confirmation and in-app flags, and the
     * result is then rendered through the button path. Returns null when the current orientation
     * has no bounds.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay hyperlink, IOverlayDataStore overlayDataStore, Orientation orientation) {
    	Rect bounds = null;
    	if (orientation == Orientation.PORTRAIT) {
            bounds = hyperlink.portraitBounds;
    	} else {
            bounds = hyperlink.landscapeBounds;
    	}
    	if (bounds == null) {
            return null;
    	}

        ButtonOverlay buttonOverlay = new ButtonOverlay(hyperlink.id);
        buttonOverlay.portraitBounds = hyperlink.portraitBounds;
        buttonOverlay.landscapeBounds = hyperlink.landscapeBounds;
        buttonOverlay.contentDescriptionForAutomation = hyperlink.contentDescriptionForAutomation;

        OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        binding.action = new OpenLinkAction(hyperlink.uri, hyperlink.requestNavigationConfirmation, hyperlink.openInApplication);
        buttonOverlay.bindings.add(binding);

        // Both orientations share one raster asset sized from the current orientation's bounds.
        // For example, portrait bounds 200 wide by 50 high give a 200x50 asset that is also used
        // as the landscape up state.
        if (hyperlink.upStateAssetUri != null) {
            buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset =
                    new RasterAsset(hyperlink.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        }

        if (hyperlink.downStateAssetUri != null) {
            buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset =
                    new RasterAsset(hyperlink.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        }

        ButtonOverlayView hyperlinkOverlayView = contentForButtonOverlay(context, article, buttonOverlay, overlayDataStore, orientation);
        // Turns off the button view tracker's own tracking for this hyperlink-derived button.
        hyperlinkOverlayView.getTracker().setOwnTrackingEnabled(false);
        return hyperlinkOverlayView;
    }

    private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay buttonOverlay, IOverlayDataStore overlayDataStore, Orientation orientation) {
        return new ButtonOverlayView(article, buttonOverlay, overlayDataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context                context,
                                                             Article                article,
                                                             MultiStateOverlay      multiStateOverlay,
                								             IOverlayDataStore      overlayDataStore,
								                             Orientation            orientation) {

		// Each multi-state view gets a new slideshow task factory, and this factory is passed
		// along with the shared services.
		return new MultiStateOverlayView(article,
                                         multiStateOverlay,
                                         overlayDataStore,
                                         context,
                                         orientation,
                                         this,
                                         _activityLifecycleService,
                                         new MultiStateOverlayView.PlaySlideshowTaskFactory(),
                                         _signalFactory,
                                         _threadUtils,
                                         _bindingService);
	}

	/**
	 * Builds a StateView for one state of a multi-state overlay. It uses the caller's tracker and
	 * passes this factory and the shared services on.
	 */
	StateView createStateView(Context                       context,
			                  Article                       article,
			                  MultiStateOverlay.State       state,
			                  IOverlayDataStore             dataStore,
			                  Orientation                   orientation,
			                  OverlayTracker                overlayTracker) {

		return new StateView(context, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils, overlayTracker, _signalFactory);
	}

    /**
     * Creates a new RemoteViews on each call, using the application context's package name and a
     * fixed layout resource id. No passed-in context is used.
     */
    RemoteViews getViewForAudioNotification()  { return new RemoteViews(MainApplication.getAppContext().getPackageName(), 2130903054); }

    /**
     * Returns a new builder bound to the given context on each call; nothing is cached.
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context context) { return new NotificationCompat.Builder(context); }
}
