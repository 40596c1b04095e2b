/*
 * Adapts a flat folio list to list rows, where each row is one CoverGroup holding _numColumns
 * covers. The view model's changed signal feeds setFolioList, which swaps the list on the UI
 * thread and redraws. The filter only asks the view model to recompute its displayable folios, so
 * new data arrives through that signal rather than through publishResults. Column count and
 * spacing are pushed in by the owning grid view.
 */
package com.prilano.sport.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.prilano.sport.library.model.LibraryViewModel;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.library.preview.PreviewLoadPriority;
import com.prilano.sport.model.Folio;
import com.prilano.sport.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter implements Filterable {
    private List<Folio> _folioList = null;
    private final Activity _activity;
    private int _verticalSpacing;
    private int _horizontalSpacing;
    private final Signal.Handler<Void> _changeHandler;
    private CoverFilter _coverFilter = null;
    private LibraryViewModel _libraryViewModel;
    private int _numColumns = 1;
    FolioPreviewProvider _previewProvider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    public CoverAdapter(final Activity activity,
                        final LibraryViewModel viewModel,
                        final FolioPreviewProvider previewProvider,
                        final List<Folio> folioList)
    {
        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folioList;
        _libraryViewModel = viewModel;

        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(final Void object) {
                setFolioList(viewModel.getDisplayableFolios());
            }
        };

        viewModel.getChangedSignal().add(_changeHandler);

        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public void setNumColumns(final int columns) {
        // Zero or negative counts are ignored, and an unchanged count skips the redraw; any other
        // count regroups the folios into rows.
        if (columns > 0 && _numColumns != columns) {
            _numColumns = columns;
            notifyDataSetChanged();
        }
    }

    public void setSpacing(final int horizontalSpacing, final int verticalSpacing) {
        _verticalSpacing = verticalSpacing;
        _horizontalSpacing = horizontalSpacing;
    }

    @Override
    public int getCount() {
        // Returns rows, not folios: 7 folios in 3 columns give ceil(7/3.0) = 3 rows, with the last
        // row holding one folio.
        double count = _folioList == null ? 0 : _folioList.size();
        count = Math.ceil(count/_numColumns);
        return (int)count;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(final int position) {
        // Returns the row's folios as a sublist. With 7 folios and 3 columns, position 2 spans
        // indices 6 to 7, which is one folio.
        final int startIndex = position*_numColumns;
        final int endIndex = Math.min(startIndex+_numColumns, _folioList.size());
        return _folioList == null ? null : _folioList.subList(startIndex, endIndex);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        CoverGroup coverGroup;

        // A recycled group is reused only when its column count matches, because a CoverGroup's
        // columns are fixed when it is constructed.
        if (convertView instanceof CoverGroup && ((CoverGroup)convertView).getNumColumns() == _numColumns) {
            coverGroup = (CoverGroup) convertView;
        } else {
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        }

        for (int coverNum = 0; coverNum < _numColumns; ++coverNum) {
            final int folioIndex = position * _numColumns + coverNum;
            final CoverView coverView = coverGroup.getCoverView(coverNum);

            // Cells past the end of the list in the last row get a null folio, so a reused group
            // does not keep showing folios from its previous row.
            if (folioIndex < _folioList.size()) {
                coverView.setFolio(_folioList == null ? null : _folioList.get(folioIndex));
            } else {
                coverView.setFolio(null);
            }
        }

        return coverGroup;
    }
    
    private void setFolioList(final List<Folio> newList)
    {
    	// Posted to the UI thread because the signal can fire from the filter's worker thread, and
    	// the list must change on the thread that draws it.
    	_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null lists are ignored, and a list equal element by element to the current one
				// causes no redraw.
				if (newList != null && !newList.equals(_folioList)) {
					_folioList = newList;
					
					notifyDataSetChanged();
				}
			}
		});
    }    

	@Override
	public Filter getFilter() {
		if(_coverFilter == null){
			_coverFilter = new CoverFilter();
		}
		return _coverFilter;
	}

	private class CoverFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on the filter's background thread. The constraint text is not used, and the
			// null result leaves publishResults with nothing to apply.
			_libraryViewModel.updateDisplayableFolios();
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint,	FilterResults results) {
			//Nothing to do. notifyDataChanged() should get called from the signal handler when _libraryViewModel.updateDisplayableFolios() is called.
		}		
		
	}
}
