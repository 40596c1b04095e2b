/*
 * Downloads a folio's preview for the descriptor's orientation from the distribution service and
 * scales it to the descriptor's width and height. It returns the scaled bitmap, or null when the
 * download yields nothing. Only one bitmap reference leaves this method: when scaling produces a
 * new object, the downloaded original is released.
 */
package com.prilano.sport.library.preview;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;

class RemotePreviewProvider implements PreviewProvider {

    private final DistributionService _distributionService;

    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        final Folio folio = descriptor.folio;
        final Orientation orientation = descriptor.orientation;
        final int width = descriptor.dimensions.width;
        final int height = descriptor.dimensions.height;


        RefCountedBitmap refBitmap = null;
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", Integer.valueOf(android.os.Process.myTid()), descriptor);
        // The download is chosen by folio and orientation only; the requested size is applied
        // afterwards by scaling.
        refBitmap = _distributionService.getLibraryPreview(folio, orientation);
        if(refBitmap != null) {
            RefCountedBitmap resizedBitmap = _bitmapFactory.createScaledBitmap(refBitmap, width, height);
            // When scaling returns the same object, that object is the one being returned, so it
            // must not be released here.
            if(resizedBitmap != refBitmap) {
                refBitmap.release();
            }

            refBitmap = resizedBitmap;
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", Integer.valueOf(android.os.Process.myTid()), descriptor);
        } else {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", Integer.valueOf(android.os.Process.myTid()), descriptor);
        }

        // Null signals a failed download, and callers have to handle it.
        return refBitmap;
    }
}
