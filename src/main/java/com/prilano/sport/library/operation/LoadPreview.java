/*
 * Makes sure a folio's library preview image is in the image loader's disc cache and records that
 * file's absolute path. doWork asks the distribution service for the preview URL for the folio and
 * orientation, then looks up the matching cache file. It downloads synchronously only when that
 * file does not exist. Callers read getPreviewImagePath once the operation has run; it stays null
 * if doWork threw.
 */
package com.prilano.sport.library.operation;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void> {

    @Inject
    DistributionService _distributionService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    FolioViewUtils _folioViewUtils;

    private String _previewImagePath;

    private Folio _folio;

    private Orientation _orientation;

    @Inject
    ImageLoader _imageloader;


    protected LoadPreview(Folio folio, Orientation orientation, int maxTextureWidth, int maxTextureHeight) {
        // Passing false marks this operation as not state-changing, as isStateChanging reports.
        super(false);
        _folio = folio;
        _orientation = orientation;
        _imageloader = ImageLoader.getInstance();

    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // The superclass must run first, since it creates the signals and registers with the
        // injected OperationManager. The folio then becomes the owner that triggerCompletion
        // notifies.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {

        String libraryPreviewURL = _distributionService.getLibraryPreviewURL(_folio, _orientation);
        File file = _imageloader.getDiscCache().get(libraryPreviewURL);
        if (!file.exists()) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", android.os
                    .Process.myTid(), _folio.getId());
            Bitmap b = _imageloader.loadImageSync(libraryPreviewURL);
            if (b == null) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.",
                        android.os
                                .Process.myTid(), _folio.getId());
                // Operation.run catches this, stores it as the throwable and moves the state to
                // FAILED, so _previewImagePath is never set for a failed download.
                throw new FileNotFoundException(_folio.getId() + " download failed.");
            } else {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", android
                        .os
                        .Process.myTid(), _folio.getId());
            }
        }

        // This is reached both when the cache file already existed and after a non-null download.
        _previewImagePath = file.getAbsolutePath();

    }


    public String getPreviewImagePath() {
        return this._previewImagePath;
    }
}
