package com.prilano.sport.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.HorizontalJustification;
import com.prilano.sport.foliomodel.PdfAsset;
import com.prilano.sport.foliomodel.ScalingBehavior;
import com.prilano.sport.foliomodel.VerticalJustification;
import com.prilano.sport.image.BitmapFactory;

/**
 * PdfUtils is a static container class for PDF related functions
 */
public class PdfUtils {

    /**
     * Scales both dimensions of the given size by the given factor.
     * 
     * @param windowSize
     *            the size to scale
     * @param canvasScaleFactor
     *            the scaling factor
     * @return the scaled size
     */
    public static Dimension calScaledSize(final Dimension windowSize, final double canvasScaleFactor) {

        // Rounds to the nearest pixel instead of truncating; e.g. 1023 x 0.5 = 511.5 becomes 512.
        return new Dimension( (int)java.lang.Math.round(windowSize.width * canvasScaleFactor),
                              (int)java.lang.Math.round(windowSize.height * canvasScaleFactor));

    }

    /**
     * enable playing canvas rendered duration
     */
    public static boolean engraveRenderedDuration = false;

    /**
     * control producing bitmap by mupdf.
     */
    public static boolean enableMuPDF = true;

    /**
     * Calculates the rectangle (in view coordinates) occupied by the resized
     * canvas within the window, based on the scaling behavior and
     * justification.
     * 
     * @param windowSize
     *            dimensions of the window or view in which to display the
     *            resized canvas
     * @param originalSize
     *            the (pre-transformation) crop box size of the canvas to be
     *            resized
     * @param scalingBehavior
     *            indicates how the resized image should be aspect ratio should
     *            be affected
     * @param canvasScaleFactor
     *            scaling factor used when the behavior is neither isomorphic
     *            nor anisomorphic
     * @param vJustify
     *            how to align the resized canvas vertically within the window
     * @param hJustify
     *            how to align the resized canvas horizontally within the window
     * @return the overlay rectangle, or null if a size is missing
     */
    public static Rect calculateOverlayRect(final Dimension       windowSize,
                                            final Dimension       originalSize,
                                            final ScalingBehavior scalingBehavior,
                                            final double          canvasScaleFactor,
                                            final VerticalJustification vJustify,
                                            final HorizontalJustification hJustify) {

        // Stays null when either size is missing; calculateOverlayOffset then uses a zero offset.
        Rect rtResult = null;

        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF,
                     "PdfUtils.calculateCanvasOffset windowSize is null");
        } else if (originalSize == null || originalSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF,
                     "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        } else {
            double scaleWidth = (double) windowSize.width
                    / (double) originalSize.width;
            double scaleHeight = (double) windowSize.height
                    / (double) originalSize.height;

            // Calculate canvas-width and -height based on the given scaling
            // scheme and current scaling factor
            int resizeWidth;
            int resizeHeight;
            // Isomorphic uses the smaller of the two scales so the whole canvas fits; e.g. window
            // 800x600, canvas 400x400 gives 1.5 for both axes, 600x600.
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                scaleWidth = Math.min(scaleWidth, scaleHeight);
                scaleHeight = scaleWidth;
            } else if (scalingBehavior != ScalingBehavior.ANISOMORPHIC) {
                scaleWidth = canvasScaleFactor;
                scaleHeight = canvasScaleFactor;
            }
            // Clamped to the window so the offsets below are never negative, even when the factor
            // would enlarge past the window.
            resizeWidth = (int) Math
                    .min(Math.round(scaleWidth
                            * originalSize.width), windowSize.width);
            resizeHeight = (int) Math
                    .min(Math.round(scaleHeight
                            * originalSize.height), windowSize.height);

            // Calc offset based on horizontal justification
            int xOffset;
            if (hJustify == HorizontalJustification.LEFT) {
                xOffset = 0;
            } else if (hJustify == HorizontalJustification.RIGHT) {
                xOffset = windowSize.width - resizeWidth;
            } else { // (hJustify == HorizontalJustification.CENTER)
                // Integer division puts an odd leftover pixel on the right; e.g. 801-600 gives
                // xOffset 100.
                xOffset = (windowSize.width - resizeWidth) / 2;
            }

            // Calc offset based on vertical justification
            int yOffset;
            if (vJustify == VerticalJustification.TOP) {
                yOffset = 0;
            } else if (vJustify == VerticalJustification.BOTTOM) {
                yOffset = windowSize.height
                        - resizeHeight;
            } else { // (vJustify == VerticalJustification.CENTER)
                yOffset = (windowSize.height
                        - resizeHeight) / 2;
            }

            rtResult = new Rect(xOffset,
                    yOffset,
                    xOffset + resizeWidth,
                    yOffset + resizeHeight);
        }

        return rtResult;
    }

    /**
     * Calculates the area of the canvas that maps to the view, taking offset
     * caused by justification into account and the reflow crop rect (Both in
     * canvas coordinates)
     * 
     * @param windowSize
     *            dimensions of the window or view in which to display the
     *            resized canvas
     * @param scaledSizedCanvas
     *            size of the canvas to be resized
     * @param clipRect
     *            reflow crop region
     * @param scalingBehavior
     *            indicates how the resized image should be aspect ratio should
     *            be affected
     * @param canvasScaleFactor
     *            scaling factor of the canvas
     * @param vertJustify
     *            how to align the resized canvas vertically within the window
     * @param horizontalJustification
     *            how to align the resized canvas horizontally within the window
     * @return the visible source rectangle of the canvas
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(final Dimension windowSize,
            final Dimension scaledSizedCanvas,
            final Rect clipRect,
            final ScalingBehavior scalingBehavior,
            final double canvasScaleFactor, final VerticalJustification vertJustify, final HorizontalJustification horizontalJustification) {

        int left;
        int right;
        int top;
        int bottom;

        left = 0;
        // Sizes the crop from the already scaled canvas times the factor again, with its top-left
        // at the origin before the offset below.
        right = (int) Math.round(scaledSizedCanvas.width * canvasScaleFactor);

        top = 0;
        bottom = (int) Math.round(scaledSizedCanvas.height * canvasScaleFactor);

        Rect scaledCropRect = new Rect(left, top, right, bottom);
        
        // Passes the scaled canvas as the original size, so the offset is for that size fitted in
        // the window.
        Point overlayOffset = calculateOverlayOffset(windowSize, scaledSizedCanvas, scalingBehavior, canvasScaleFactor,  vertJustify, horizontalJustification);

        scaledCropRect.offset(overlayOffset.x, overlayOffset.y);

        // An empty clip or null clip means no reflow crop, and the whole canvas is kept.
        if (clipRect != null && !clipRect.isEmpty()) {
            // If there is no overlap, intersect returns false and leaves the rect unchanged.
            scaledCropRect.intersect(clipRect);
        }

        // Correct the offset to keep the visible segment of the canvas at the
        // right position within the overlay
        if (overlayOffset != null) {
            // Moves the rect back into canvas coordinates by removing the justification offset,
            // but only when that would not go below zero.
            left = scaledCropRect.left >= overlayOffset.x ? 
                    scaledCropRect.left - overlayOffset.x :
                    scaledCropRect.left;
            top = scaledCropRect.top >= overlayOffset.y ? 
                    scaledCropRect.top - overlayOffset.y : 
                    scaledCropRect.top;
            // Width and height are read before set, so the rect keeps its clipped size at the new
            // position.
            scaledCropRect.set(left, top, (left + scaledCropRect.width()), (top + scaledCropRect.height()));
             
        }

        return scaledCropRect;
    }

    /**
     * Calculates a scaling factor that can be used to enlarge a canvas so that
     * its longest edge maps to the maximum bitmap size
     * 
     * @param asset
     * @return float to up canvas scale to buffer size
     */
    public static float calculateMaxAnchorScalingFactor(final PdfAsset asset) {
        float scalingFactor = 1.0f;
        // Returns 1 for a null asset or empty size, so callers never divide by zero here.
        if (asset != null && !asset.size.isNull()) {
        	int imageSize = Math.max(asset.size.width,
                    asset.size.height);
        	// Scales the longest edge to MAX_BITMAP_SIZE; the result is below 1 when the asset is
        	// already larger.
        	scalingFactor = (float) BitmapFactory.MAX_BITMAP_SIZE / (float)imageSize;
        }

        return scalingFactor;
    }

    /**
     * Calculates the position of the canvas relative to the view, taking the
     * chosen justification and canvas scaling factor into account
     * 
     * @param windowSize
     * @param originalSize
     * @param scalingBehavior
     * @param canvasScaleFactor
     * @param vertJustify
     * @param horizontalJustification
     * @return Offset (in view coordinates) of the canvas
     */
    private static Point calculateOverlayOffset(final Dimension       windowSize,
                                               final Dimension       originalSize,
                                               final ScalingBehavior scalingBehavior,
                                               final double          canvasScaleFactor,
                                               final VerticalJustification vertJustify,
                                               final HorizontalJustification horizontalJustification) {
        final Rect overlayRect = calculateOverlayRect(windowSize,
                                                originalSize,
                                                scalingBehavior,
                                                canvasScaleFactor,
                                                vertJustify,
                                                horizontalJustification);
        // Uses a zero offset when calculateOverlayRect returns null for a missing size.
        return overlayRect != null ? new Point(overlayRect.left, overlayRect.top) : new Point();

    }
}
