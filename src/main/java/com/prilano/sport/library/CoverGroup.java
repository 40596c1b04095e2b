/*
 * ViewGroup holding one row of covers, made of a fixed number of inflated CoverView children
 * created up front. onMeasure splits the available width evenly among the columns after
 * subtracting the gaps and side padding. It then measures each cover at that exact width and takes
 * the tallest as the row height. onLayout places the covers left to right, bottom-aligned, with
 * the vertical spacing left below them.
 */
package com.prilano.sport.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilano.sport.R;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup {
    private int _numColumns;
    private final int _paddingLeft;
    private final int _paddingRight;
    private final int _verticalSpacing;
    private final int _horizontalSpacing;
    private Dimension _coverDimension = new Dimension(0, 0);
    private int _coverWidth = 0;
    private List<CoverView> _coverViews;
    private FolioPreviewProvider _previewProvider;

    public CoverGroup(final Context context, final int numColumns, final int horizontalSpacing, final int verticalSpacing,
                      final PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
                      final FolioPreviewProvider previewProvider) {
        super(context);
        _numColumns = numColumns;
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;
        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;

        // Side padding equals the horizontal spacing, so the outer margins match the gaps between
        // covers.
        _paddingLeft = horizontalSpacing;
        _paddingRight = horizontalSpacing;

        for (int i=0; i < numColumns; ++i) {
            final CoverView cover = (CoverView)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_coverview, null);
            cover.setLoadPriorityGenerator(loadPriorityGenerator);
            _coverViews.add(cover);
            this.addView(cover);
        }
    }

    public CoverView getCoverView(final int index) {
        return _coverViews.get(index);
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public int getCoverWidth() {
        return _coverWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int leftOffset = _paddingLeft;

        for (int coverNum = 0; coverNum < _numColumns; ++coverNum) {
            final CoverView coverView = getCoverView(coverNum);
            // With the 320 px example below, covers start at x = 10, 340 and 670, and each cover's
            // bottom sits _verticalSpacing above the row's bottom edge.
            coverView.layout(leftOffset, getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing, leftOffset + coverView.getMeasuredWidth(), getMeasuredHeight() - _verticalSpacing);
            leftOffset += _coverWidth + _horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthModeSize = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1000, spacing 10 and 3 columns give (1000 - 20 - 10 - 10) / 3 = 320 px
        // per cover. Integer division drops any remainder.
        _coverWidth = (widthModeSize - _horizontalSpacing*(_numColumns-1) - _paddingLeft - _paddingRight) / _numColumns;

        // The preview provider is told the new cover width whenever it differs from the width held
        // in _coverDimension.
        if (_coverDimension.width != _coverWidth) {
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }

        int heightBound = 0;

        for (int coverNum = 0; coverNum < _numColumns; ++coverNum) {
            final CoverView coverView = getCoverView(coverNum);
            coverView.setCoverWidth(_coverWidth);
            // Height is left unspecified so each cover chooses its own height for the given width.
            // forceLayout makes each cover measure again after its width changes.
            coverView.forceLayout();
            coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (coverView.getMeasuredHeight() > heightBound) {
                heightBound = coverView.getMeasuredHeight();
            }
        }

        // Row height is the tallest cover plus the vertical spacing, which onLayout leaves empty
        // below the covers.
        setMeasuredDimension(widthModeSize, heightBound+_verticalSpacing);
    }
}
