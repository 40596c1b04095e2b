/*
 * Builds a single-choice list of the current folio's table of contents and keeps the checked row
 * on the article being read. The constructor injects dependencies, requires a current folio,
 * creates the adapter, wires row clicks to navigation and drawer closing, and checks the first row
 * to highlight. setDrawerLayout refreshes that row when the drawer begins to open or is dragged
 * while hidden. onDestroy passes teardown to the adapter so its signal subscriptions are released.
 */
package com.prilano.sport.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.folioview.view.FolioDrawerLayout;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;

import javax.inject.Inject;

/**
 * Implements an item-highlightable list of the articles in a folio.
 */
public class TocListView extends ListView {
    
    @Inject FolioViewModel _viewModel;
    @Inject NavigationController _navController;
    @Inject FolioViewUtils _folioViewUtils;

    private Folio _folio = null;
    private FolioDrawerLayout _drawerLayout = null;
    private final TocListAdapter _adapter;

    public TocListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection must come first, because _viewModel is read on the next line.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _folio = _viewModel.getCurrentFolio();
        if (_folio == null) {
            throw new IllegalStateException("Folio must be set before creating the ToC");
        }
        
        // The adapter receives the folio's full article list and its binding direction, and it
        // does its own filtering and reversing.
        _adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
        setAdapter(_adapter);
        
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The article comes from the row view rather than from the position, so it is
                // exactly what the row shows.
                Article item = ((TocListItemView)view).getArticle();
                _navController.setFolioPosition(item, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                // The drawer may not be set yet, and a click then only navigates.
                if (_drawerLayout != null) {
                    _drawerLayout.closeDrawers();
                }
            }
        });
        
        setContentDescription(getResources().getString(R.string.accessibility_toclist_listview_description));
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
    }
    
    public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
        _drawerLayout = drawerLayout;
        _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                switch (newState) {
                    case DrawerLayout.STATE_DRAGGING:
                        // Refreshes only at the start of a drag while the left drawer is not yet
                        // visible, not during a drag of an already visible drawer.
                        if (!_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
                            updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
                        }
                        break;
                }
            }
            @Override
            public void onDrawerOpening(int gravity) {
                updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
            }
        });
    }
    
    private void updateSelectedArticle(int selectedArticleIndex) {
        // The focus index counts every folio article, including ads and hidden ones, so the full
        // list is used here and not the adapter's rows.
        Article articles[] = new Article[_folio.getArticles().size()];
        _folio.getArticles().toArray(articles);
        // Clamps into range. With 10 articles, -3 becomes 0 and 12 becomes 9.
        selectedArticleIndex = Math.max(0, Math.min(articles.length - 1, selectedArticleIndex));
        
        // walk backwards toward the start of the folio skipping over adverts and
        // hidden articles until one shown in the toc is found
        String selectedArticleId = null;
        int toclistCount = _adapter.getCount();
        Article currentArticle = articles[selectedArticleIndex];
        // Example: articles 0 story, 1 story, 2 ad with focus 2 step back to 1. The walk stops at
        // 0 even if that article is also an ad or hidden.
        while ((currentArticle.isAdvertisement() || currentArticle.hideFromToc()) && selectedArticleIndex > 0) {
            --selectedArticleIndex;
            currentArticle = articles[selectedArticleIndex];             
        }
        selectedArticleId = currentArticle.getId();
        
        int index = 0;
        // Searches the adapter's rows by id, because a row's position differs from the folio index
        // once articles are filtered or reversed.
        while (index < toclistCount && ((Article)_adapter.getItem(index)).getId() != selectedArticleId) {
            ++index;
        }
        
        // When no row matches, such as when the walk stopped on a hidden article 0, the first row
        // is checked.
        if (index == toclistCount) {
            index = 0;
        }
        
        // Under single choice mode, checking this row unchecks the previous one, and setSelection
        // scrolls it into view.
        setItemChecked(index, true);
        setSelection(index);
    }

    public void onDestroy() {
        _adapter.onDestroy();
    }

}
