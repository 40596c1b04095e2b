package com.prilano.sport.foliomodel;

import android.net.Uri;

/**
 * Overlay that plays back a video on top of the reader.
 */
public class VideoOverlay extends Overlay {

    /**
     * Indicates if the video is played back within the context of the reader
     * (scrolls with the article, inline). Default value is true.
     */
    public boolean playInContext = true;

    /**
     * For videos, indicates if controls (play, pause, scrub bar, etc.) should be displayed by default.
     * Default value is false.
     */
    public boolean showControlsByDefault = false;

    /**
     * Indicates if the video should start playing automatically.
     * Default value is false.
     */
    public boolean autoStart = false;

    /**
     * The amount of time to delay before automatically starting video playback.
     * Only valid when autoStart is true.
     */
    public int autoStartDelay = 0;

    /**
     * For videos, indicates if the controls should be hidden when the video is done playing.
     * Default value is true.
     */
    public boolean hideWhenFinishedPlaying = true;

    /**
     * Indicate if a user is allowed to pause a video that is playing.
     */
    public boolean allowPause = true;

    /**
     * Every playback field keeps its default until the parser assigns it, so a manifest that omits
     * an attribute gets the value shown here.
     */
    public VideoOverlay(String id) {
        super(id);
    }

    /**
     * Uniform Resource Identifier (URI) to the resource asset.
     */
    public Uri uri;

}
