/*
 * Renders a raster asset by decoding the file at its URI path through the injected bitmap factory,
 * returning the result as a reference-counted bitmap. The scheduler is handed to the superclass,
 * which decides where and when rendering runs.
 */
package com.prilano.sport.content;

import com.prilano.sport.foliomodel.RasterAsset;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.utils.concurrent.PrioritizedTaskScheduler;

/** Raster renderer implementation */
public class RasterAssetRenderer extends AbstractRenderer {

    /** Raster asset object. */
    private final RasterAsset _asset;

    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(final RasterAsset asset,
            final PrioritizedTaskScheduler<LoadPriority> scheduler, BitmapFactory bitmapFactory) {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {

        final String rasterPath = _asset.uri.getPath();
        // Each call decodes the file again, and this class keeps no reference to the bitmap it
        // returns.
        return _bitmapFactory.decodeFile(rasterPath);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
