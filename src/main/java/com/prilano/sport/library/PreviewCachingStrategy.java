/*
 * Keeps the preview provider's memory and disk cache lists lined up with the rows a CoverGridView
 * shows, where each grid item is a list of folios. Scroll and layout callbacks both feed
 * updateCachingWindows. It rebuilds a small in-memory window each time the first visible row
 * changes, and a wide on-disk window only after large jumps. The two last-update positions are
 * state shared by these callbacks.
 */
package com.prilano.sport.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;

import java.util.ArrayList;
import java.util.List;

public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {

    /**
     * Window sizes are counted in grid items (rows), not folios. The disk window is rebuilt only
     * after the first visible row moves by at least the threshold.
     */
    private static final int PREVIEWS_PRELOAD_IN_MEMORY_EACH_SIDE = 8;
    private static final int PREVIEWS_PRELOAD_ON_DISK_EACH_SIDE = 500;
    private static final int UPDATE_ITEM_COUNT_THRESHOLD = 250;

    private final CoverGridView _view;
    private final FolioPreviewProvider _previewProvider;

    /**
     * -1 means no window has been applied yet, which forces the next update.
     */
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) {
        _previewProvider = previewProvider;
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _view = view;
    	_view.addOnLayoutChangeListener(this);
    }

    // --------------------
    // AbsListView.OnScrollListener interface

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing happens for an empty grid or when no items are visible, and the last-update
        // positions stay as they were.
        if (visibleItemCount > 0 && totalItemCount > 0) {
            if (_lastMemoryUpdatePosition != firstVisibleItem) {
                int memWindowStart = Math.max(0, firstVisibleItem - PREVIEWS_PRELOAD_IN_MEMORY_EACH_SIDE);
                // Example: first visible 20, 5 visible and 30 items give a memory window of 12 to
                // 29, because 20 + 5 - 1 + 8 = 32 is clamped to the last index.
                int memWindowEnd = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + PREVIEWS_PRELOAD_IN_MEMORY_EACH_SIDE));

                List<Folio> previewFoliosInMem = new ArrayList<Folio>(memWindowEnd - memWindowStart + 1);

                for (int index = memWindowStart; index <= memWindowEnd; index++) {
                    // Each item is cast to a folio list; a null row adds nothing.
                    List<Folio> rowFolios = (List<Folio>) _view.getItemAtPosition(index);

                    if (rowFolios != null) {
                        previewFoliosInMem.addAll(rowFolios);
                    }
                }

                _previewProvider.setFoliosToCacheInMemory(previewFoliosInMem);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", memWindowStart, memWindowEnd);

                _lastMemoryUpdatePosition = firstVisibleItem;
            }

            // Example: after a disk update at row 100, scrolling to row 349 keeps the old window,
            // and row 350 rebuilds it.
            if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= UPDATE_ITEM_COUNT_THRESHOLD) {
                int diskWindowStart = Math.max(0, firstVisibleItem - PREVIEWS_PRELOAD_ON_DISK_EACH_SIDE);
                int diskWindowEnd = Math.max(0, Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + PREVIEWS_PRELOAD_ON_DISK_EACH_SIDE));
                List<Folio> previewFoliosOnDisk = new ArrayList<Folio>(diskWindowEnd - diskWindowStart + 1);

                for (int index = diskWindowStart; index <= diskWindowEnd; index++) {
                    List<Folio> rowFolios = (List<Folio>) _view.getItemAtPosition(index);
                    if (rowFolios != null) {
                        previewFoliosOnDisk.addAll(rowFolios);
                    }
                }

                _previewProvider.setFoliosToCacheOnDisk(previewFoliosOnDisk);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", diskWindowStart, diskWindowEnd);

                _lastDiskUpdatePosition = firstVisibleItem;
            }
        }

    }

    private void invalidateCurrentCachingWindow() {
        // Resetting both positions makes the next update rebuild both windows, even if the first
        // visible row has not changed.
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    // --------------------
    // View.OnLayoutChangeListener interface

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int prevLeft, int prevTop, int prevRight, int prevBottom) {
        // This count is last minus first, so a single visible item gives 0 and the update is
        // skipped.
        int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition();
        if (visibleItemCount > 0) {
            // A layout change can change what is visible without a scroll, so both windows are
            // invalidated and rebuilt at once.
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
        }
    }

}
