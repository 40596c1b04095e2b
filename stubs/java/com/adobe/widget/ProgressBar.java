package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.prilano.sport.R;

/**
 * Stand-in for the maker's widget library's ProgressBar: a platform progress bar styled by the
 * theme's progressBarStyle that also reads the app's R.styleable.ProgressBar attributes.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);
        setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
        setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
        setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
        setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
        a.recycle();
    }
}
