/*
 * Adds nothing to FrameLayout; children stack in the same slot, with the last added on top.
 */
package com.prilano.sport.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One article's slot in the folio: holds the article's info view until its manifest is parsed,
 * then its content, both filling the slot.
 */
public class ArticleView extends FrameLayout {

    public ArticleView(Context context) {
        super(context);
    }
}
