package com.prilano.sport.foliomodel.parser;

import android.graphics.Rect;

import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Slideshows are folio objects defining a group of images that can be displayed in a article as either
 * an image gallery or as a cycling selection of images controlled by other overlay objects.
 */
class SlideshowOverlay extends Overlay {

    public SlideshowOverlay(String id) {
        super(id);
    }

    // Layout information for this slideshow in portrait orientation
    public Layout portraitLayout;
    // Layout information for this slideshow in landscape orientation
    public Layout landscapeLayout;
    // Assets of this slideshow in portrait orientation
    public LinkedHashMap<String, Asset> portraitAssets;
    // Assets of this slideshow in landscape orientation
    public LinkedHashMap<String, Asset> landscapeAssets;

    /* Fields below set to default values and can be overridden by manifest attributes */
    // Indicates if images will use the cross fade animation
    public boolean crossFadeImages = true;
    // Cross fade image delay
    public float crossFadeImageDelay = 0.5f;
    // Indicates if the default image in the set will be selected by default
    public boolean defaultSelected = true;
    // Indicates if images should auto advance to the next image
    public boolean autoStart = false;
    // Auto advance delay
    public float autoStartDelay = 0f;
    // Number of times the slideshow loops
    public int loopCount = -1;
    // Indicate if the slideshow should show the images in reverse order
    public boolean reverseImageOrder = false;
    // Indicate if tapping on slideshow images will advance to the next image
    public boolean tapEnabled = true;
    // Indicate if swiping slideshow images will advance to the next image
    public boolean swipeEnabled = true;
    // Indicate if swiping slideshow images will disable auto play
    public boolean swipeStop = false;
    // Duration the image stays before transitioning to the next image in the set
    public float autoTransitionDuration = 2f;
    public boolean autoPlayStopAtLast = false;

    /**
     * Per-orientation layout: the display bounds plus the buttons that drive the slideshow.
     */
    static final class Layout {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    /**
     * A button's default and selected image ids, its hit bounds, and the id of the target it acts
     * on.
     */
    static final class Button {
        public String defaultId;
        public String selectedId;
        public Rect bounds;
        public boolean stopEnabled;
        public String targetId;
    }
}
