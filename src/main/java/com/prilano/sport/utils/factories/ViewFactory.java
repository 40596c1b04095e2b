/*
 * Builds reader views for a Context: the 2D scroll view and the folio drawer are inflated from
 * layouts, and ArticleView is constructed directly.
 */
package com.prilano.sport.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.prilano.sport.R;
import com.prilano.sport.folioview.toc.TocListView;
import com.prilano.sport.folioview.view.ArticleView;
import com.prilano.sport.folioview.view.FolioDrawerLayout;
import com.prilano.sport.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {
    @Inject
    public ViewFactory() {
    }

    public ScrollView2D createScrollView(Context context) {
        // Inflating with a null parent drops the layout root's layout params, and the cast throws
        // ClassCastException if the root is not a ScrollView2D.
        return (ScrollView2D) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.scroll_view_2d, null);
    }

    public ArticleView createArticleView(Context context) {
        return new ArticleView(context);
    }

    public FolioDrawerLayout createFolioView(Context context) {
        // After inflating, the TOC list found inside the drawer is handed a reference to that same
        // drawer.
        FolioDrawerLayout fdl = (FolioDrawerLayout)
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.number_view,
                        null);
        ((TocListView) fdl.findViewById(R.id.toc_list_view)).setDrawerLayout(fdl);
        return fdl;
    }
}
