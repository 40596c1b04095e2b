package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.prilano.sport.MainApplication;
import com.prilano.sport.content.AssetView;
import com.prilano.sport.content.CrossfadeView;
import com.prilano.sport.content.IContent;
import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.content.RendererFactory;
import com.prilano.sport.content.delegates.ContentLifecycleDelegate;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.ImagePanOverlay;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.PdfAsset;
import com.prilano.sport.foliomodel.RasterAsset;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.folioview.view.ScrollView2D;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Runtime representation of an ImagePanOverlay. A runtime Asset of the correct type is constructed
 * based on the format of the asset.
 */
public class ImagePanOverlayView implements IOverlayView {

    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;

    private final IContent _contentView;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ImagePanOverlay _overlay;
    private final Article _article;
    private final boolean _scalingEnabled;
    private final ScrollView2D _scrollView;
    private final int _initialScrollX, _initialScrollY;

    public ImagePanOverlayView(final Context context, final Article article, final ImagePanOverlay overlay,
                               final Orientation orientation, final SignalFactory signalFactory) {
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Injection must run before any of the three injected fields is read below; until then
        // they are null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;

        // The asset that we are using for this orientation and the viewport
        final Asset asset;
        final Rect viewport;

        // Based on the current orientation, configure the scroll view properly
        if (orientation == Orientation.LANDSCAPE) {
            // A null asset here fails on asset.size when no initial viewport is set, before the
            // type check below can reject it.
            asset = _overlay.landscapeAsset;
            // If no initial viewport is defined, use the whole pan size
            viewport = _overlay.landscapeInitialViewport == null
                    ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.landscapeInitialViewport;
        } else if (orientation == Orientation.PORTRAIT) {
            asset = _overlay.portraitAsset;
            viewport = _overlay.portraitInitialViewport == null
                    ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.portraitInitialViewport;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        // Raster images need one view. PDFs get two views of the same asset, a regular rendering
        // and an OVERLAY_VIEWPORT rendering, crossfaded by CrossfadeView.
        if (asset instanceof RasterAsset) {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        } else if (asset instanceof PdfAsset) {
            // For PDF assets, crossfade between the regular rendering and a viewport rendering of the PDF
            PdfAsset highResAsset = (PdfAsset)asset;
            AssetView foregroundView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            AssetView viewportView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, highResAsset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, foregroundView, viewportView, signalFactory, 200);
        } else {
            // fail if the file doesn't match our formats
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // Each callback calls super first and then forwards to the content view. onFocus is not
        // forwarded, and onUnfocus hides the pan and resets its position.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int distance, WindowLocation loc) {
                super.onNear(distance, loc);
                _contentView.getLifecycleDelegate().onNear(distance, loc);
            }

            @Override
            public void onFar(int distance, WindowLocation loc) {
                super.onFar(distance, loc);
                _contentView.getLifecycleDelegate().onFar(distance, loc);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // We always want to be fully ready, since we're an image
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // set up the scrollview
        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        // Determine the the visible content window size
        final Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);

        /*
         * The Visible window ratio is the amount of times that the display area must be rescaled to fit 
         * the visible area on the screen. If it is circumscribed, the reverse would make the display area
         * fit exactly in the window
         */
        float visibleWindowWidthRatio = (float) overlayBounds.width() / asset.size.width;
        // Example: bounds 400x300 and asset 800x600 give width and height ratios of 0.5.
        float visibleWindowHeightRatio = (float) overlayBounds.height() / asset.size.height;

        /*
         * Ratio of the original display area size relative to the visible area
         */
        float contentRatioX = asset.size.width / (float) overlayBounds.width();
        // These are the inverse of the ratios above. With the same example, both are 2.0.
        float contentRatioY = asset.size.height / (float) overlayBounds.height();

        // Set the dimensions of the images to scroll
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayBounds.width(), contentRatioX,
                overlayBounds.height(), contentRatioY);
        
        // we want the image to be at least as big as the panel; this puts a cap on the minimum zoom
        float minScale = Math.min(Math.max(visibleWindowWidthRatio, visibleWindowHeightRatio), 1.0f);
        
        // we want to set a cap at the maximum up scaling that should happen, based on a zoom of maxSize logic
        float maxScale = Math.min(Math.max(Math.max(
                (float)overlayBounds.width()/(float)viewport.width(),
                (float)overlayBounds.height()/(float)viewport.height()), minScale), 1.0f);
        
        // add the content to the view and limit its scale range
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));
        // minScale is produced by min(..., 1.0f), so it equals 1.0f exactly when the asset is no
        // larger than the bounds on its tighter axis. Only then is scaling turned off.
        _scalingEnabled = minScale != 1.0f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        // maxScale always lies between minScale and 1. Example: bounds 400x300 with an 800x600
        // viewport gives 0.5, and a 400x300 viewport gives 1.
        _scrollView.setScalingLimits(minScale, 1.0f, maxScale, true);
        // Double tap is used to hide the pan below, not to zoom.
        _scrollView.setDoubletapEnabled(false);

        // figure out the initial scroll position to start the scroll view in
        _initialScrollX = (int)(viewport.left +
                (overlayBounds.width() * _overlay.anchorPoint.x * (maxScale - 1.0f)));
        // Because maxScale is at most 1, the offset is zero or negative and moves the start up and
        // left from the viewport origin. Example: left 100, width 400, anchor x 0.5, maxScale 0.5
        // gives 100 - 100 = 0. The int cast truncates toward zero.
        _initialScrollY = (int)(viewport.top +
                (overlayBounds.height() * _overlay.anchorPoint.y * (maxScale - 1.0f)));
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // set up the traps to catch user input
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                // A single tap only opens a hidden pan. While the pan is shown, the first tap of a
                // double tap must not be consumed here.
                boolean result = false;
                // Only need to handle if the view isn't already visible -- otherwise, a double tap will
                // take down the view.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    setOverlayEnabled(true);
                    result = true;
                }
                return result;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                boolean result = false;
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    setOverlayEnabled(false);
                    result = true;
                }
                return result;
            }
        });
        // The pan always starts hidden, at its initial scroll position and with scaling off.
        setOverlayEnabled(false);
    }

    /**
     * _scalingEnabled is kept so showing the pan restores scaling only when the asset can zoom.
     */
    private void setOverlayEnabled(final boolean enabled) {
        if (enabled) {
            // show the overlay
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            // hide the overlay
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            // The scale is reset and any animation finished before scrolling, so the initial
            // position is applied last.
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Memory is that of the content view only.
        return _contentView.getMemoryEstimate(lifecycleState);
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
