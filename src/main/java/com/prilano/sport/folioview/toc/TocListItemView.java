/*
 * A checkable list row that shows one article's thumbnail, kicker and title and paints a highlight
 * background when checked. setArticle moves the change subscription from the previous article to
 * the new one and fills the views at once. Later change signals post an UpdateRunnable, which
 * refills the same views on the UI thread through syncWithArticle. The row's children must carry
 * the toclist_item_imageview, toclist_item_text1 and toclist_item_text2 ids.
 */
package com.prilano.sport.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable {

    @Inject BitmapFactory _bitmapFactory;
    
    /**
     * Any property change posts a full resync, whichever property changed. post queues the work on
     * this view's UI thread.
     */
    final private Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Article>> value) {
            post(new UpdateRunnable(TocListItemView.this));
        }
        
    };
    
    /**
     * The view is held weakly, so a pending post does not keep a discarded row alive. If the view
     * has been collected, run does nothing. Being a static class, it holds no hidden outer
     * reference.
     */
    static class UpdateRunnable implements Runnable {

        final WeakReference<TocListItemView> _view;
        
        public UpdateRunnable(TocListItemView view) {
            _view = new WeakReference<TocListItemView>(view);
        }
        
        @Override
        public void run() {
            TocListItemView view = _view.get();
            if (view != null) {
                view.syncWithArticle();
            }
        }
        
    }

    
    /**
     * Read once when the class loads, so the application and its resources must exist before this
     * class is first used.
     */
    private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources().getColor(R.color.toclist_item_checked_background);

    private Article _article = null;
    private boolean _isChecked = false;

    public TocListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }
    
    public void setArticle(Article article) {
        if (article == null) {
            throw new IllegalArgumentException("Expected non-null article!");
        }
        
        // Unsubscribes the old article, so a recycled row stops refreshing for an article it no
        // longer shows.
        if (_article != null) {
            _article.getChangedSignal().remove(_propertyChangedHandler);
        }
        
        _article = article;
        _article.getChangedSignal().add(_propertyChangedHandler);
        
        syncWithArticle();
    }

    public Article getArticle() {
        return _article;
    }
    
    /**
     * The empty defaults mean that with no article the image and both texts are cleared.
     */
    private void syncWithArticle() {
        Uri tocImagePath = null;
        Bitmap tocImage = null;
        String label1String = "";
        String label2String = "";
        if (_article != null) {
            tocImagePath = _article.getTocThumbnail();
            if (tocImagePath != null) {
                // If no thumbnail exists or decoding yields null, tocImage stays null and the
                // image view is cleared.
                RefCountedBitmap bitmap = _bitmapFactory.decodeFile(tocImagePath.getPath());
                if (bitmap != null) {
                    tocImage = bitmap.getBitmap();
                }
            }
            label1String = _article.getKicker();
            label2String = _article.getTitle();
        }
        
        ImageView iv = (ImageView)findViewById(R.id.toclist_item_imageview);
        iv.setImageBitmap(tocImage);

        TextView textView = (TextView)findViewById(R.id.toclist_item_text1);
        textView.setText(label1String);
        // The content description mirrors the text, so accessibility services read the same label.
        textView.setContentDescription(label1String);
        
        textView = (TextView)findViewById(R.id.toclist_item_text2);
        textView.setText(label2String);
        textView.setContentDescription(label2String);
    }

    @Override
    public void setChecked(boolean checked) {
        // Color 0 is fully transparent, so an unchecked row shows no background color of its own.
        setBackgroundColor(checked ? CHECKED_ITEM_COLOR : 0);
        _isChecked = checked;
    }

    @Override
    public boolean isChecked() {
        return _isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!_isChecked);
    }

}
