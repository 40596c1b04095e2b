/*
 * Shows the library as a grid of folio covers with a search filter and a sign-in info line. The
 * constructor injects the fields and retains the instance, so onCreate and onDestroy run once per
 * fragment while views are rebuilt on each configuration change. The model's changed signal is
 * subscribed in onCreate and unsubscribed in onDestroy, and its handler only refreshes the info
 * line's visibility. onCreateView builds the adapter over the view model's displayable folios,
 * onResume starts the single model update and may show the analytics prompt, and the search box
 * writes its text into the view model's filter constraint and the adapter's filter.
 */
package com.prilano.sport;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.prilano.sport.analytics.TrackerServiceUtils;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.CoverAdapter;
import com.prilano.sport.library.CoverGridView;
import com.prilano.sport.library.LibraryInfoView;
import com.prilano.sport.library.PreviewCachingStrategyFactory;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.model.LibraryViewModel;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.PreferencesService;

import java.util.List;

import javax.inject.Inject;

/**
 * The main library for native folios: a grid of covers with a search filter, and a sign-in line
 * while the user is signed out.
 */
public class NativeLibraryFragment extends Fragment {

    /**
     * Injected in the constructor, so all of these are set before any lifecycle callback runs.
     */
    @Inject
    LibraryModel _libraryModel;
    @Inject
    LibraryViewModel _libraryViewModel;
    @Inject
    FolioPreviewProvider _previewProvider;
    @Inject
    PreviewCachingStrategyFactory _previewCachingStrategyFactory;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    SettingsService _settingsService;
    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    /**
     * Exists only between onCreateView and onDestroyView; callbacks that can run outside that span
     * check it for null.
     */
    private CoverAdapter _adapter = null;
    /**
     * Same lifetime as _adapter; updateLibraryInfoView does nothing while it is null.
     */
    private LibraryInfoView _libraryInfoView = null;
    /**
     * Kept across configuration changes because the instance is retained, so the model update runs
     * once per fragment and not once per rotation.
     */
    private boolean _updateStarted = false;

    // Signals hold their handlers weakly, so the handler is a field.
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            // Only an isSignedIn change matters; other property changes in the same batch are
            // ignored.
            for (PropertyChange<LibraryModel> change : changes) {
                // getActivity() is null while the fragment is detached, and then there is nothing
                // to post to.
                if (change.getPropertyName().equals("isSignedIn") && getActivity() != null) {
                    // The view is changed on the UI thread; runOnUiThread runs the task at once if
                    // the dispatch is already on that thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLibraryInfoView();
                        }
                    });
                }
            }
        }
    };

    public NativeLibraryFragment() {
        // Injection happens here rather than in onCreate, so the injected fields are ready for
        // every callback.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A retained fragment keeps its fields and handler registration across activity
        // recreation; only the views are destroyed and rebuilt.
        this.setRetainInstance(true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item is not added.
        setHasOptionsMenu(true);
        // Paired with the remove in onDestroy; because the instance is retained, this runs once
        // and the handler is not registered twice.
        _libraryModel.getChangedSignal().add(_libraryChangedHandler);
        // The stored folios show at once; the update in onResume brings the server's list.
        _libraryViewModel.updateDisplayableFoliosAsync();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.native_library_fragment, container, false);

        CoverGridView gridView = (CoverGridView) view.findViewById(R.id.cover_grid_view);
        // The adapter works on the view model's list; search text reaches it later through its
        // filter.
        _adapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());
        gridView.setAdapter(_adapter);
        // The scroll listener from the factory decides which cover previews are cached as the grid
        // scrolls.
        gridView.setOnScrollListener(_previewCachingStrategyFactory.create(gridView));

        _libraryInfoView = (LibraryInfoView) view.findViewById(R.id.library_info_view);
        // Opens authentication only when the host is a LibraryActivity; in any other activity a
        // link click does nothing.
        _libraryInfoView.setOnLinkClickListener(new LibraryInfoView.OnLinkClickListener() {
            @Override
            public void onClick(String link) {
                if (getActivity() instanceof LibraryActivity) {
                    ((LibraryActivity) getActivity()).showAuthentication();
                }
            }
        });
        // The signal reports only changes, so the visibility is set once here for the freshly
        // built view.
        updateLibraryInfoView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once per fragment, after the activity has resumed: NetworkUtils learns the network state
        // there, so the configuration fetch comes before the update asks the fulfillment origin.
        if (!_updateStarted) {
            _updateStarted = true;
            _libraryModel.update();
        }
        // As in HtmlLibraryFragment: the analytics prompt shows until the user has answered it.
        Boolean showDlgForAnalytics = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // Both must hold: the setting is present and true, and no answer has ever been stored
        // under analytic_disabled (null means unanswered); a missing setting gives no prompt.
        if (showDlgForAnalytics != null && showDlgForAnalytics.booleanValue() && _preferencesService.getBoolean(R.string.analytic_disabled) == null) {
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A new SearchView is built each time the menu is created, so it is refilled from the
        // constraint kept in the view model; setQuery runs before the listener is set, so
        // restoring the text does not filter again.
        SearchView searchView = new SearchView(getActivity());
        searchView.setQuery(_libraryViewModel.getFilterConstraint(), false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happens on every change, so returning false leaves the submit
                // to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The constraint is stored even with no adapter, so the next menu shows the same
                // query.
                _libraryViewModel.setFilterConstraint(newText);
                // The adapter is null between onDestroyView and the next onCreateView.
                if (_adapter != null) {
                    _adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        MenuItem searchItem = menu.add(android.R.string.search_go);
        searchItem.setIcon(android.R.drawable.ic_menu_search);
        // With the collapse flag the search box folds back into its icon when not in use.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its views, so dropping these references keeps it from
        // holding destroyed views.
        _adapter = null;
        _libraryInfoView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Runs once, when the fragment is finally destroyed; the preview provider's caching and
        // memory cache are stopped and cleared here, not per view.
        _libraryModel.getChangedSignal().remove(_libraryChangedHandler);
        _previewProvider.stopCachingAndClearMemoryCache();
        super.onDestroy();
    }

    private void updateLibraryInfoView() {
        if (_libraryInfoView != null) {
            // Shown only while the user is signed out and the settings service's content viewer
            // check is false; otherwise the line is GONE and takes no space.
            boolean show = !_settingsService.isAdobeContentViewer() && !_libraryModel.isSignedIn();
            _libraryInfoView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
