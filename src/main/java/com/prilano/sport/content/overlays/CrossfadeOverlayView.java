/*
 * A crossfade view that can also be treated as an overlay view. It passes its context, content
 * type, background, foreground and viewport content, signal factory and fade duration to
 * CrossfadeView, and it returns the article and overlay given at construction.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;

import com.prilano.sport.content.CrossfadeView;
import com.prilano.sport.content.IContent;
import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.model.Article;
import com.prilano.sport.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView
{
    private final Article _article;
    private final Overlay _overlay;

    /**
     * Only the article and overlay are kept here; this class uses them for nothing besides
     * returning them from getArticle and getData.
     */
    public CrossfadeOverlayView(Context context,
                                LoadPriority.ContentType type,
                                IContent backgroundContent,
                                IContent foregroundContent,
                                IContent viewportContent,
                                SignalFactory signalFactory,
                                Article article,
                                Overlay overlay,
                                int crossfadeDuration)
    {
        super(context, type, backgroundContent, foregroundContent, viewportContent, signalFactory, crossfadeDuration);

        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle() { return _article; }
}
