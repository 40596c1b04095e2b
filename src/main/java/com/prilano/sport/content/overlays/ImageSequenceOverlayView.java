/*
 * Takes a fixed list of frames from the assets for the given orientation, and lets the lifecycle
 * delegate drive memory: near or in view loads, far or outside unloads and recycles both bitmaps,
 * and unfocus stops and goes back to frame 0. Playback, taps and scrubbing change only _frame,
 * through showFrame. decodeNext turns that into at most one background decode at a time, and
 * onFrameDecoded swaps the result in and asks again. All fields are used on the main thread; the
 * executor only decodes.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.overlays.ITrackableOverlay;
import com.prilano.sport.analytics.overlays.OverlayStartTracker;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.ImageSequenceOverlay;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.folioview.gesture.HasOnDoubleTapListener;
import com.prilano.sport.folioview.gesture.HasOnGestureListener;
import com.prilano.sport.folioview.gesture.OnGestureListener;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows a sequence of frames, one at a time. Playing steps through them at framesPerSecond, starting
 * over loopCount times (for ever when negative) and then ending on the last frame with
 * autoPlayStopAtLast, otherwise on the first. A tap starts or stops playing; a horizontal swipe
 * scrubs through the frames. Frames are decoded one at a time on a background thread into two
 * alternating bitmaps, while the overlay is near or in view.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener {

    @Inject BackgroundExecutor _executor;
    @Inject com.prilano.sport.image.BitmapFactory _bitmapFactory;
    @Inject SignalFactory _signalFactory;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final List<Asset> _frames;
    /**
     * Milliseconds each frame stays on screen while playing.
     */
    private final int _frameInterval;
    /**
     * Covers two bitmaps of the first frame's size, the shown one and the spare; it is 0 when
     * there are no frames or no size.
     */
    private final int _memoryEstimate;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect _bounds = new Rect();

    // Main thread state
    private boolean _loaded = false;
    /**
     * Guards against posting _nextFrame twice.
     */
    private boolean _playing = false;
    /**
     * Restarts done in the current play; play resets it to 0.
     */
    private int _loops = 0;
    /**
     * The wanted frame, which may be ahead of _shownFrame while a decode runs.
     */
    private int _frame = 0;
    /**
     * Scroll not yet turned into whole frame steps, carried from one doScroll to the next.
     */
    private int _scrollDistance = 0;
    private boolean _scrubbing = false;
    private BitmapFactory.Options _shown = null;
    /**
     * -1 means nothing is shown, so decodeNext never skips a frame after an unload.
     */
    private int _shownFrame = -1;
    private boolean _decoding = false;
    /** The bitmap not on screen, handed to the next decode to reuse. */
    private BitmapFactory.Options _spare = null;

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
                                    BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        List<Asset> frames = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        // A copy, so reversing leaves the model's list unchanged; missing assets give an empty
        // list, which disables playing, scrubbing and decoding.
        _frames = frames == null ? new ArrayList<Asset>() : new ArrayList<Asset>(frames);
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }
        // Example: 16 frames per second show each frame for 63 ms.
        _frameInterval = Math.round(1000f / overlay.framesPerSecond);
        _memoryEstimate = _frames.isEmpty() || _frames.get(0).size == null ? 0
                : 2 * bitmapUtils.getEstimatedBitmapSizeInBytes(_frames.get(0).size.width, _frames.get(0).size.height);

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _executor, activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                load();
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                load();
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                unload();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stop();
                _tracker.trackStop();
                showFrame(0);
            }

            @Override
            public void onAutoStart() {
                // Posted to the main thread because play and the tracker use main-thread state.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(true);
                        play();
                    }
                });
            }
        };
    }

    private void play() {
        // A single frame has nothing to animate.
        if (_frames.size() > 1 && !_playing) {
            _playing = true;
            _loops = 0;
            // Playing from the last frame starts again at the first, for example after
            // autoPlayStopAtLast ended there.
            if (_frame == _frames.size() - 1) {
                showFrame(0);
            }
            _threadUtils.postOnUiThread(_nextFrame, _frameInterval, true);
        }
    }

    private void stop() {
        if (_playing) {
            _playing = false;
            _threadUtils.removeUiThreadRunnable(_nextFrame);
            _tracker.trackStop();
        }
    }

    private final Runnable _nextFrame = new Runnable() {
        @Override
        public void run() {
            if (_frame + 1 < _frames.size()) {
                showFrame(_frame + 1);
            } else if (_overlay.loopCount < 0 || _loops < _overlay.loopCount) {
                _loops++;
                showFrame(0);
            } else {
                stop();
                if (!_overlay.autoPlayStopAtLast) {
                    showFrame(0);
                }
                return;
            }
            _threadUtils.postOnUiThread(this, _frameInterval, true);
        }
    };

    private void showFrame(int frame) {
        _frame = frame;
        // When unloaded only _frame changes, and the next load decodes it.
        decodeNext();
    }

    private void load() {
        if (!_loaded) {
            _loaded = true;
            // Decodes the current frame, which an unload leaves unchanged.
            decodeNext();
        }
    }

    private void unload() {
        if (_loaded) {
            _loaded = false;
            stop();
            // The bitmap of a decode still running is not here, because decodeNext took it out of
            // _spare; onFrameDecoded frees it.
            if (_shown != null && _shown.inBitmap != null) {
                _shown.inBitmap.recycle();
            }
            if (_spare != null && _spare.inBitmap != null) {
                _spare.inBitmap.recycle();
            }
            _shown = null;
            _spare = null;
            // Makes the next load decode the current frame again, even if it was shown before.
            _shownFrame = -1;
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            invalidate();
        }
    }

    /**
     * Decodes the wanted frame unless it is shown or a decode is under way; a finished decode asks
     * again, so frames wanted meanwhile are skipped up to the latest.
     */
    private void decodeNext() {
        if (!_loaded || _decoding || _frame == _shownFrame || _frames.isEmpty()) {
            return;
        }
        _decoding = true;
        // Captured now because _frame may move on before the result comes back.
        final int frame = _frame;
        final Asset asset = _frames.get(frame);
        final BitmapFactory.Options reuse = _spare;
        final IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        // Cleared so that the bitmap being written is neither handed to a second decode nor
        // recycled by unload.
        _spare = null;
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapFactory.Options decoded = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, state, asset, reuse);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFrameDecoded(frame, decoded);
                    }
                });
            }
        });
    }

    private void onFrameDecoded(int frame, BitmapFactory.Options decoded) {
        _decoding = false;
        // Unloaded in the meantime, so unload could not reach this bitmap and it is freed here.
        if (!_loaded) {
            if (decoded.inBitmap != null) {
                decoded.inBitmap.recycle();
            }
            return;
        }
        // The old shown bitmap becomes the spare for the next decode, so the two bitmaps
        // alternate.
        _spare = _shown;
        _shown = decoded;
        _shownFrame = frame;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        invalidate();
        // Catches up if _frame moved on during the decode; otherwise it returns at once.
        decodeNext();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_shown != null && _shown.inBitmap != null) {
            // The frame is stretched to the view's bounds, whatever its aspect ratio.
            _bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(_shown.inBitmap, null, _bounds, _paint);
        }
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Each gesture starts its own scrub count.
            _scrollDistance = 0;
            _scrubbing = false;
            // When both tap and swipe are disabled, the gesture is declined.
            return _overlay.tapEnabled || _overlay.swipeEnabled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!_overlay.tapEnabled) {
                return false;
            }
            _lifecycleDelegate.manuallyStart();
            if (_playing) {
                stop();
            } else {
                _tracker.trackStart(false);
                play();
            }
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // Only horizontal movement, with at least two frames, is claimed.
            if (!_overlay.swipeEnabled || _frames.size() < 2 || delta.x == 0) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = delta;
            // Claims only the x part of the movement.
            descriptor.consumed = new Vector2D(delta.x, 0);
            return descriptor;
        }

        /**
         * Swiping the width of the overlay goes through all the frames once; swiping left moves
         * forward.
         */
        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D totalOffset, ScrollDescriptor scrollDescriptor) {
            _lifecycleDelegate.manuallyStart();
            if (_playing) {
                stop();
            }
            _tracker.trackStart(false);
            _scrubbing = true;
            // With a width of 600 and 12 frames each step is 50 px. 130 px accumulated gives 2
            // steps and leaves 30; -130 gives -2 and leaves -30. The max keeps the step at 1 or
            // more when the width is smaller than the frame count.
            int frameWidth = Math.max(1, getWidth() / _frames.size());
            _scrollDistance += delta.x;
            int steps = _scrollDistance / frameWidth;
            if (steps != 0) {
                _scrollDistance -= steps * frameWidth;
                int frame = _frame + steps;
                int count = _frames.size();
                // With 12 frames, a circular view turns -1 into ((-1 % 12) + 12) % 12 = 11;
                // otherwise the frame is clamped to 0..11.
                frame = _overlay.circularViewEnabled ? ((frame % count) + count) % count : Math.max(0, Math.min(count - 1, frame));
                showFrame(frame);
            }
            return null;
        }

        /** The fling that ends a scrub is the scrub's, not the page's. */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return _scrubbing;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Counted only near or in view, the states in which load keeps the bitmaps.
        return state == IContentLifecycle.LifecycleState.IN_VIEW || state == IContentLifecycle.LifecycleState.NEAR ? _memoryEstimate : 0;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }
}
