package com.prilano.sport.content.overlays;

import com.prilano.sport.content.IContent;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.model.Article;

/**
 * Defines required functionality for an overlay view.
 */
public interface IOverlayView extends IContent {

	/**
	 * Retrieves the {@link Overlay} data model that is represented by this view.
	 * @return The data model.
	 */
	Overlay getData();

    /**
     * Retrieves the {@link Article} that this overlay belongs to.
     */
    Article getArticle();
}
