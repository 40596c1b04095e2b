/*
 * Text view that takes its typeface and three text colors from XML attributes when it is inflated,
 * then lets callers switch its text among those colors. Both constructors run processAttributes,
 * which loads a font file from the app's assets and resolves the default, highlight and dark
 * colors once. The view starts in the default color.
 */
package com.prilano.sport.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prilano.sport.R;

public class CoverTextView extends TextView {

    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView (Context context, AttributeSet attr) {
        super(context, attr);
        processAttributes(context, attr);
    }

    public CoverTextView (Context context, AttributeSet attr, int styleId) {
        super(context, attr, styleId);
        processAttributes(context, attr);
    }

    /**
     * Reads the styleable attributes. The color attributes are read as resource ids, so a literal
     * color value, rather than a color reference, falls back to the listed default. The typed
     * array is recycled last because it cannot be read after that.
     */
    private void processAttributes (Context context, AttributeSet attr) {
        Resources resources = context.getResources();

        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.CoverTextView);

        String name = typedArray.getString(R.styleable.CoverTextView_font);
        if (name == null) {
            name = "Roboto-Regular";
        }

        // Assets are looked up as fonts/<name>.ttf, so the font attribute holds a bare file name
        // with no folder or extension.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");

        if (typeface != null) {
            setTypeface(typeface);
        }

        _defaultColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_defaultColor, R.color.white));
        _highlightColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_highlightColor, android.R.color.holo_blue_bright));
        _darkColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_darkColor, R.color.black));

        setDefaultColor();
        typedArray.recycle();
    }

    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }

    public void setDarkColor() {
        setTextColor(_darkColor);
    }
}
