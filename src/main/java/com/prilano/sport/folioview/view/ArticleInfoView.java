/*
 * Builds its children in code: a centred vertical column with the title above an indeterminate
 * spinner.
 */
package com.prilano.sport.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilano.sport.model.Article;

/**
 * Placeholder shown in an article's slot until the article's manifest is parsed: the article's
 * title and a spinner, which stops once the article is away from the focus.
 */
public class ArticleInfoView extends LinearLayout {
    private final TextView _title;
    private final ProgressBar _progress;

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        _title = new TextView(context);
        _title.setGravity(Gravity.CENTER);
        _progress = new ProgressBar(context);
        _progress.setIndeterminate(true);
        addView(_title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setArticle(Article article) {
        _title.setText(article.getTitle());
        // The title doubles as the content description, so accessibility services announce it.
        setContentDescription(article.getTitle());
    }

    /**
     * The spinner only runs in the focused article.
     */
    public void setDistanceFromFocusArticle(int distance) {
        // GONE rather than INVISIBLE takes the spinner out of the layout and leaves the title
        // centred alone.
        _progress.setVisibility(distance == 0 ? View.VISIBLE : View.GONE);
    }

    public void removeContent() {
        // Only detaches the children; _title and _progress still point at them, so later calls
        // change views that are no longer shown.
        removeAllViews();
    }
}
