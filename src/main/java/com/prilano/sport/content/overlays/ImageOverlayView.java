package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.prilano.sport.content.AbstractRenderer;
import com.prilano.sport.content.AssetView;
import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.ImageOverlay;
import com.prilano.sport.foliomodel.PdfAsset;
import com.prilano.sport.foliomodel.RasterAsset;
import com.prilano.sport.foliomodel.ScalingBehavior;
import com.prilano.sport.image.RefCountedPdfBitmap;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.PdfUtils;

/**
 * Draws an image or PDF overlay. With asset scaling, drawing and sizing are left to AssetView.
 * Otherwise, this class places the bitmap itself and paints the letterbox around it.
 */
public class ImageOverlayView extends AssetView implements IOverlayView {

	private final Article _article;
	private final ImageOverlay _overlay;
	
	private final Dimension _overlayDimensions;
	private final Dimension _assetDimensions;
	private final Rect _cropBox;
	private final Rect _screenRect;
	private final Rect _overlayRect;
	
	private final boolean _useAssetScaling;
	
	private final Background _background = new Background();
	
	/**
	 * Instantiates a new overlay view based on {@link ImageOverlay} data.
	 * @param context The Android application context.
	 * @param article The article that this overlay belongs to.
	 * @param imageOverlay The data used to determine the presentation of this overlay.
	 * @param asset The asset associated with this overlay.
	 * @param orientation The current device orientation for which this view will be presented.
	 * @param renderer Renders Assets to Bitmaps.
	 * @param contentType The type of content this view loads. 
	 * @param signalFactory Creates Signal objects for use in communication between this component and its observers.
	 * @param useAssetScaling Indicates whether standard scaling should be used.
	 */
	public ImageOverlayView(Context context, Article article, ImageOverlay imageOverlay, Asset asset,
            Orientation orientation, AbstractRenderer renderer, LoadPriority.ContentType contentType, 
            SignalFactory signalFactory, boolean useAssetScaling) {
		// The superclass must be called first, so the null checks can only come after it.
		super(context, asset, renderer, contentType, signalFactory);
		
		if (article == null) {
			throw new IllegalArgumentException("Article is null");
		}
		if (imageOverlay == null) {
			throw new IllegalArgumentException("Overlay is null");
		}
		
		_article = article;
		_overlay = imageOverlay;
		_useAssetScaling = useAssetScaling;
		
		// In asset-scaling mode all geometry fields stay null, so every override must check
		// _useAssetScaling before touching them.
		if (_useAssetScaling) {
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
		} else {
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();
			

			// The screen rect starts at the overlay bounds for this orientation and is replaced by
			// the real view size in onSizeChanged.
			if (orientation == Orientation.PORTRAIT) {
				_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
				_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
			} else {
				_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
				_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
			}
			
			if (_asset instanceof RasterAsset) {
				Asset pdfAsset = (orientation == Orientation.PORTRAIT) ? imageOverlay.portraitAsset : imageOverlay.landscapeAsset;
				
				// A raster asset takes its declared size from the overlay asset for this
				// orientation; a missing size is rejected here.
				if (pdfAsset.size == null) {
					throw new IllegalArgumentException("pdfAsset size is null");
				}
				_cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
				_assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
			} else {
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
			}
			
			if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
				// The scale fits the asset inside the overlay while keeping its aspect ratio.
				// Example: a 400x300 overlay and an 800x400 asset give min(0.5, 0.75) = 0.5.
				_scalingFactorAdjuster = Math.min((float)_overlayDimensions.width / _assetDimensions.width,
						(float)_overlayDimensions.height / _assetDimensions.height);
			} 

			_renderer.setScalingBehavior(_overlay.scalingBehavior);						
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
		}	
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (_useAssetScaling) {
			super.onSizeChanged(w, h, oldw, oldh);
		} else {
			_screenRect.set(0, 0, w, h);
			_renderer.setWindowSize(new Dimension(w, h));
			
			DpsLog.v(DpsLogCategory.PDF,
	        		"ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, 
	        		_screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (_useAssetScaling) {
			super.onDraw(canvas);
		} else {
			// The newly posted bitmap replaces the one being drawn. The old one is released first
			// so its reference count does not leak.
			if (_postedBitmap != null) {
				if (_canvasBitmap != null) {
					_canvasBitmap.release();
					_canvasBitmap = null;
				}
				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
			}
			
			if (_renderer.isViewportScalable()) {
				if (_canvasBitmap != null && _canvasBitmap.getViewport() != null && 
						!_canvasBitmap.getViewport().isEmpty() &&  _scalingFactor != _anchorScalingFactor &&
						_canvasBitmap.getScalingFactor() == _scalingFactor) {
					// Only paint the bitmap once it has been rendered at the current scaling factor.
					updateRects(_canvasBitmap.getViewport());
				    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				} else {
					canvas.drawColor(Color.TRANSPARENT);
				}
			} else {
				// With no bitmap yet, the current viewport is used so the overlay rect and
				// background are still laid out.
				updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport());
				// The area outside the overlay rect is painted before the bitmap, so letterbox
				// bands use the overlay background color.
				paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
				if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				} else {
					// If there is no bitmap, then draw using background
					// color defined for the PDF.
	                canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
	                canvas.drawColor(_overlay.pdfBackgroundColor);
				}
			}
		}
	}

	private void paintBackgroundColor(Canvas canvas, Rect rect, int backgroundColor) {
		// Calculate the rectangles which require painting.
		_background.above.set(0, 0, canvas.getWidth(), rect.top);
		_background.bottom.set(0, rect.bottom, canvas.getWidth(), canvas.getHeight());
		_background.left.set(0, rect.top, rect.left, rect.bottom);
		_background.right.set(rect.right, rect.top, canvas.getWidth(), rect.bottom);
		
		// Paint the background.
		_background.paint.setColor(backgroundColor);
		
		// A band is empty when the rect touches that canvas edge, and then it is skipped.
		if (!_background.above.isEmpty()) canvas.drawRect(_background.above, _background.paint);
	    if (!_background.left.isEmpty()) canvas.drawRect(_background.left, _background.paint);
	    if (!_background.right.isEmpty()) canvas.drawRect(_background.right, _background.paint);
	    if (!_background.bottom.isEmpty()) canvas.drawRect(_background.bottom, _background.paint);
	}
	
	private void updateRects(Rect viewport) {
		Rect adjustedCrop = null;
 
		// The crop box of a rendered PDF bitmap overrides the declared size, but only when it is
		// non-empty.
		if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
			adjustedCrop = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
		}

		if (adjustedCrop != null && !adjustedCrop.isEmpty()) {
			_cropBox.set(adjustedCrop);
		}
		
		_overlayRect.set(PdfUtils.calculateOverlayRect(
				new Dimension(_screenRect.width(), _screenRect.height()),
				new Dimension(_cropBox.width(), _cropBox.height()),
				_overlay.scalingBehavior, _scalingFactor,
				_overlay.verticalJustification, _overlay.horizontalJustification));
		
		int canvasBitmapX = _overlayRect.left;
		int canvasBitmapY = _overlayRect.top;
		// The viewport position is added to the overlay origin as an offset.
		if (viewport != null && !viewport.isEmpty()) {
			// Offset the bitmap by the viewport position when a viewport is set.
			canvasBitmapX += viewport.left;
			canvasBitmapY += viewport.top;
		} 
		
		// A scalable PDF is drawn at its bitmap's pixel size; anything else is stretched to the
		// overlay rect.
		if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && 
				_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
			_canvasBitmapRect.set(
					canvasBitmapX,
					canvasBitmapY,
					canvasBitmapX + _canvasBitmap.getBitmap().getWidth(),
					canvasBitmapY + _canvasBitmap.getBitmap().getHeight());
		} else {
			_canvasBitmapRect.set(
					canvasBitmapX,
					canvasBitmapY,
					canvasBitmapX + _overlayRect.width(),
					canvasBitmapY + _overlayRect.height());	
		}

		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && 
				_overlayDimensions.equals(_assetDimensions) &&
				Math.abs(_assetDimensions.width - _cropBox.width()) < 3 &&
				Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
			
			// When the crop box is within a few pixels of the declared asset size, snap
			// the bitmap edges that are within a few pixels of the screen edges to the screen.
			_canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
			_canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
			_canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
			_canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;
			// The overlay rect follows the snapped edges, so the background bands match the bitmap
			// exactly.
			_overlayRect.set(_canvasBitmapRect);
		}
	}
	
	@Override
	public ImageOverlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}
	
	// Used to reduce the number of object allocations during the draw callback.
	private class Background {	    
	    /**
	     * These objects are reused on every draw and overwritten each time by
	     * paintBackgroundColor.
	     */
	    public final Rect above = new Rect();
	    public final Rect bottom = new Rect();
	    public final Rect left = new Rect();
	    public final Rect right = new Rect();
	    public final Paint paint = new Paint();
	}
}
