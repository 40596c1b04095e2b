/*
 * Creates a fresh OverScroller for the given Context on every call, behind an injectable
 * singleton.
 */
package com.prilano.sport.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {
    @Inject
    public ScrollerFactory() {
    }

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
