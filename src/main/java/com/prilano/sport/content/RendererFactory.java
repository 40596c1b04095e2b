package com.prilano.sport.content;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.PdfAsset;
import com.prilano.sport.foliomodel.RasterAsset;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.model.Article;
import com.prilano.sport.pdf.PdfLibrary;
import com.prilano.sport.pdf.PdfManager;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.PrioritizedTaskScheduler;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for constructing renderers that utilize a common executor.
 */
@Singleton
public class RendererFactory {
    private final BackgroundExecutor _executor;
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    @Inject
    PdfManager _pdfManager;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    public RendererFactory(final BackgroundExecutor executor) {
        _executor = executor;
        // Each scheduler is built with a value of 1, and PDF and raster work use separate
        // schedulers, so raster decodes do not queue behind PDF renders.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Constructs a non-viewport scalable renderer for a PDF or raster asset.
     *
     * @param article of asset to render.
     * @param asset generic asset that must be either a  PdfAsset or RasterAsset.
     * @return non-viewport scalable renderer for the asset.
     * @throws IllegalArgumentException if the type is not either a PdfAsset or a RasterAsset.
     */
    public AbstractRenderer rendererForAsset(final Article article, final Asset asset) {
        AbstractRenderer renderer;
        if (asset instanceof PdfAsset) {
            renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, _pdfManager,
                    false, _folioViewUtils, _threadUtils, _bitmapFactory, _fileUtils);
            // Factory-made PDF renderers are not viewport scalable and take the asset's own size
            // as their declared size.
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer =
                    new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            // Any other asset type, or a null asset, is rejected here; a null asset fails on
            // getClass() with a NullPointerException.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
        return renderer;
    }

    /**
     * Constructs a renderer for a PDF asset.
     *
     * @param article of asset to render.
     * @param pdfAsset PDF asset to render.
     * @param isOverlay whether the asset belongs to an overlay; not used.
     * @param isViewportScalable whether the renderer is viewport scalable.
     * @return renderer for the asset.
     */
    public AbstractRenderer rendererForPdfAsset(final Article article, final PdfAsset pdfAsset,
            final boolean isOverlay, final boolean isViewportScalable) {
        final AbstractRenderer renderer =
                new PdfAssetRenderer(article, pdfAsset, _pdfScheduler, _pdfManager,
                        isViewportScalable, _folioViewUtils, _threadUtils, _bitmapFactory,
                        _fileUtils);
        renderer.setContentDeclaredSize(pdfAsset.size);
        return renderer;
    }

    /** Cancels pending render tasks and schedules the release of PDF library resources. */
    public void releaseResources() {
        // Pending work is cancelled first, and the release is then queued on the PDF scheduler so
        // that it runs after any render already underway there.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        final ListenableFutureTask<Boolean> task =
                ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager
                        .getPdfLibrary()));
        _pdfScheduler.schedule(task, null);
    }

    /**
     * The library is captured when the task is built, not when it runs.
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(
            final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLib.releaseResources();
                return true;
            }
        };
    }

}
