/*
 * Adapts a signaling list of articles to an Android list view, showing only articles not hidden
 * from the table of contents and reversing them for right binding. The constructor injects
 * ThreadUtils, subscribes to the list's add, remove and reorder signals and builds the filtered
 * copy. Each rebuild also subscribes to every article's changed signal. Any list change, or a
 * change to one of the listed display properties, posts the same rebuild-and-notify runnable to
 * the UI thread. onDestroy removes both kinds of subscription.
 */
package com.prilano.sport.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.collection.SignalingList;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter {

    @Inject ThreadUtils _threadUtils;

    private final SignalingList<Article> _articles;

    private final List<Article> _filteredArticles = new ArrayList<>();

    /**
     * The filtered list is rebuilt before notifying, so the list view reads the new count and
     * items when it refreshes.
     */
    private final Runnable _updateArticlesRunnable = new Runnable() {

        @Override
        public void run() {
            updateFilteredArticles();
            notifyDataSetChanged();
        }
    };

    private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {

        @Override
        public void onDispatch(List<Article> articles) {
            // The dispatched list is ignored, and the rebuild rereads all of _articles on the UI
            // thread.
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
        }

    };

    /**
     * Property names that change what a row shows or whether it is listed. Changes to any other
     * property cause no rebuild.
     */
    private static final String[] DATA_SET_CHANGE_PROPERTIES = { "title", "kicker", "tocThumbnail", "hideFromToc" };

    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            // Returns after the first matching change, so a batch holding both a title and a
            // kicker change posts the rebuild once.
            for (PropertyChange<Article> change : changes) {
                String propertyName = change.getPropertyName();
                for (String changeName : DATA_SET_CHANGE_PROPERTIES) {
                    if (changeName.equals(propertyName)) {
                        _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
                        return;
                    }
                }
            }
        }
    };
    
    private final LayoutInflater _layoutInflater;
    private final boolean _isRightBinding;
    
    public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding) {
        if (context == null) {
            throw new IllegalArgumentException("Expected a non-null context.");
        }
        if (articles == null) {
            throw new IllegalArgumentException("Expected a non-null list of articles.");
        }
        // Injection must come before the signal subscriptions, since the handlers call
        // _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _articles = articles;
        _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _isRightBinding = isRightBinding;
        _articles.getAddSignal().add(_articleListChangeHandler);
        _articles.getRemoveSignal().add(_articleListChangeHandler);
        _articles.getReorderSignal().add(_articleListChangeHandler);
        // The first build runs at once, so getCount is correct before any signal fires.
        updateFilteredArticles();
    }

    public void onDestroy() {
        _articles.getAddSignal().remove(_articleListChangeHandler);
        _articles.getRemoveSignal().remove(_articleListChangeHandler);
        _articles.getReorderSignal().remove(_articleListChangeHandler);
        
        // Unsubscribes every article currently in the list from the per-article handler added
        // during rebuilds.
        Article[] articles = new Article[_articles.size()];
        _articles.toArray(articles);
        for (Article a : articles) {
            a.getChangedSignal().remove(_articleChangeHandler);
        }
    }
    
    @Override
    public int getCount() {
        return _filteredArticles.size();
    }

    @Override
    public Object getItem(int position) {
        // Valid positions are 0 to size - 1. With an empty filtered list the bound is -1, so every
        // position throws.
        if (position < 0 || position > _filteredArticles.size() - 1) {
            throw new IllegalArgumentException("Requested item that doesn't exist!");
        }
        return _filteredArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position > _filteredArticles.size() - 1) {
            throw new IllegalArgumentException("Requested id for item that doesn't exist!");
        }
        // The id is the row position, so an article's id changes whenever a rebuild shifts it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TocListItemView lvi;
        // A recycled view is cast straight to TocListItemView, so every row given back must be
        // one.
        if (convertView != null) {
            lvi = (TocListItemView)convertView;
        } else {
            // Passing the parent with false takes the parent's layout params without attaching the
            // row; the list view attaches it.
            lvi = (TocListItemView)_layoutInflater.inflate(R.layout.toclist_item, parent, false);
        }
        lvi.setArticle(_filteredArticles.get(position));
        return lvi;
    }
    
    private void updateFilteredArticles() {
        _filteredArticles.clear();
        
        Article[] articles = new Article[_articles.size()];
        _articles.toArray(articles);
        for (Article article : articles) {
            // Hidden articles are subscribed too, so a hideFromToc change can bring them back into
            // the list.
            article.getChangedSignal().add(_articleChangeHandler);
            if (!article.hideFromToc()) {
                _filteredArticles.add(article);
            }
        }
        
        // For example, visible articles A, B, C become C, B, A.
        if (_isRightBinding) {
            Collections.reverse(_filteredArticles);
        }
    }
    
}
