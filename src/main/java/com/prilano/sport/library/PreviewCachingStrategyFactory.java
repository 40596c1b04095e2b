/*
 * Singleton factory that gives each CoverGridView its own PreviewCachingStrategy, all sharing the
 * one injected FolioPreviewProvider.
 */
package com.prilano.sport.library;

import com.prilano.sport.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory {

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    /**
     * Each call registers a new layout listener on the grid, so calling it twice for one grid
     * attaches two strategies.
     */
    public PreviewCachingStrategy create(CoverGridView gridView) {
        return new PreviewCachingStrategy(gridView, _folioPreviewProvider);
    }

    @Inject
    public PreviewCachingStrategyFactory() {

    }
}
