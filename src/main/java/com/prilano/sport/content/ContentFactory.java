/*
 * Builds the view for one tile of an article, choosing the kind of view from the runtime type of
 * the tile's content. Raster and PDF content become a CrossfadeView that layers an optional raster
 * thumbnail view under a foreground AssetView, and PDF content also gets a viewport view. HTML
 * content becomes an HtmlAssetView. Renderers come from the injected RendererFactory, and every
 * view shares the injected SignalFactory. The result is null when the tile is null or its content
 * is none of the three asset types.
 */
package com.prilano.sport.content;

import android.content.Context;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.HtmlAsset;
import com.prilano.sport.foliomodel.PdfAsset;
import com.prilano.sport.foliomodel.RasterAsset;
import com.prilano.sport.foliomodel.Tile;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.model.Article;
import com.prilano.sport.pdf.PdfManager;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages the creation of content views.
 */
@Singleton
public class ContentFactory
    {
    /**
     * These fields are filled after construction by the inject adapter, so they are null on an
     * instance made with a plain new. contentForTile needs _rendererFactory and _signalFactory to
     * be set.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;

    @Inject
    public ContentFactory()
        {
        }

    /**
     * Returns null for a null tile or for content of any other asset type. Callers must therefore
     * be ready for a null result.
     */
    public IContent contentForTile(Article article, Tile tile, Context context)
        {
        IContent content = null;

        if (tile != null)
            {
            // Background image / preview
            RasterAsset browseThumbnail = null;
            // The instanceof check is false for null, so a missing thumbnail and a non-raster
            // thumbnail both end up as null.
            if (tile.browseThumbnail instanceof RasterAsset)
                {
                browseThumbnail = (RasterAsset) tile.browseThumbnail;
                }

            // Content
            if (tile.content instanceof RasterAsset)
                {
                content = contentForRasterAsset(article, (RasterAsset) tile.content, browseThumbnail, context);
                }
            else if (tile.content instanceof PdfAsset)
                {
                content = contentForPdfAsset(article, (PdfAsset) tile.content, browseThumbnail, context);
                }
            else if (tile.content instanceof HtmlAsset)
                {
                content = contentForHtmlAsset(article, (HtmlAsset) tile.content, browseThumbnail, context);
                }
            }

        return content;
        }

    private CrossfadeView contentForRasterAsset(Article article, RasterAsset rasterAsset,
        RasterAsset thumbnailAsset, Context context)
        {
        // With no thumbnail, the crossfade gets no background view and shows only the foreground.
        AssetView thumbnailAssetView = thumbnailAsset == null ?
            null : new AssetView(context, thumbnailAsset,
                _rendererFactory.rendererForAsset(article, thumbnailAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        AssetView assetView = new AssetView(context, rasterAsset,
            _rendererFactory.rendererForAsset(article, rasterAsset), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        // The third view slot is null because raster content has no separate viewport rendering,
        // unlike the PDF path.
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, thumbnailAssetView, assetView, null, _signalFactory, -1);
        }

    private CrossfadeView contentForPdfAsset(Article article, PdfAsset pdfAsset,
        RasterAsset thumbnailAsset, Context context)
        {
        // As in the raster path, a PDF tile may lack a raster thumbnail; the crossfade then gets a
        // null background view.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdfAsset.uri.toString(),
            thumbnailAsset == null ? "null" : thumbnailAsset.uri.toString());
        
        // background thumbnail view
        AssetView thumbnailAssetView = thumbnailAsset == null ? null : new AssetView(context, thumbnailAsset, _rendererFactory.rendererForAsset(
            article, thumbnailAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        
        // foreground and viewport views of the pdf page
        AssetView pdfForegroundAssetView = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(
            article, pdfAsset, false, false), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        // Both views use the same PDF asset. They differ only in the last renderer flag (false for
        // the foreground, true here) and in the TILE_VIEWPORT load priority.
        AssetView pdfViewPortAssetView = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(
            article, pdfAsset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, thumbnailAssetView, pdfForegroundAssetView, pdfViewPortAssetView, _signalFactory, -1);
        }

    private IContent contentForHtmlAsset(Article article, HtmlAsset htmlAsset,
        RasterAsset thumbnailAsset, Context context)
        {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
        // The HTML path builds no thumbnail layer. The article supplies the named anchor to open
        // at and its trusted-content flag.
        return new HtmlAssetView(context, htmlAsset, LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(),
            article.isTrustedContent(), _signalFactory, _activityLifecycleService);
        }
    }
