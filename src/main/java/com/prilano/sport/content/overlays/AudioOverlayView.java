/*
 * Audio overlay view that plays the overlay's sound and draws an image frame chosen from playback
 * progress. Progress callbacks from the AudioPlayable pick an asset from the play or pause list
 * and queue _decodeRunnable on the background executor. The runnable publishes the decoded options
 * in _nextOptions and invalidates the view, and onDraw then promotes that frame to current. The
 * frame fields and the deferred progress update are shared across threads under _swapLock. The
 * lifecycle delegate turns progress updates on when in view or near and off, recycling bitmaps,
 * when far or outside, while single taps toggle play and pause.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.prilano.sport.analytics.overlays.ITrackableOverlay;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.IPlayableContent;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.delegates.IPlayable;
import com.prilano.sport.content.overlays.binding.IOverlayActionTarget;
import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.AudioOverlay;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.OverlayAction;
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
import com.prilano.sport.utils.MediaUtils;
import com.prilano.sport.utils.UiUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements ITrackableOverlay, IPlayableContent, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {
    /**
     * Options of the frame being drawn; its inBitmap is what onDraw paints when no newer frame is
     * ready.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;

    // Members for decoding next frame to be displayed.
    private BitmapFactory.Options _nextOptions = null;
    /**
     * Asset requested but not yet drawn; while this or _nextOptions is set, a frame is pending and
     * new progress is only recorded.
     */
    private Asset _nextAsset = null;
    /**
     * Options freed by the last swap in onDraw, handed to the next decode as the options to update
     * and then cleared.
     */
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards every frame field, _pendingProgressUpdate and the enabled check between the listener,
     * the decode thread and onDraw.
     */
    private final Object _swapLock = new Object();

    /**
     * Chosen by orientation in the constructor; either list may be null or empty.
     */
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    /**
     * Reported only for IN_VIEW and NEAR by getMemoryEstimate.
     */
    private final int _memoryEstimate;
    private final Article _article;
    private final AudioOverlay _overlay;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    private final Rect _canvasRect = new Rect();
    private final ThreadUtils _threadUtils;
    private final com.prilano.sport.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    /**
     * Latest progress that arrived while a frame was pending, replayed by onDraw after the swap.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    private AudioPlayable _audioPlayable = null;
    /**
     * Changed only by enableProgressUpdates; when false, a finished decode is recycled instead of
     * published.
     */
    private boolean _progressUpdatesEnabled = false;
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
            synchronized (_swapLock) {
                // Keeps at most one frame in flight: intermediate updates overwrite each other,
                // and only the newest is applied once onDraw swaps.
                if (_nextAsset != null || _nextOptions != null) {
                    if(_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;

                    return; //previous frame not displayed yet.
                } else {
                    _pendingProgressUpdate = null;
                }

                List<Asset> assets = null;
                // While playing with progress past zero, frames come from _pauseAssets; when
                // paused or at zero they come from _playAssets.
                if (isPlaying && currentProgress != 0) {
                    assets = _pauseAssets;
                } else {
                    assets = _playAssets;
                }

                if (assets == null || assets.isEmpty()) {
                    return;
                }

                // Maps progress to a frame: 30 of 120 with 8 assets gives ratio 0.25 and index 2;
                // 120 of 120 gives 8, clamped to 7; maxProgress of 0 or less gives frame 0.
                float progressRatio = maxProgress <= 0 ? 0 : (float) currentProgress / maxProgress;
                int frameIndex = Math.max(0, Math.min((int) (progressRatio * assets.size()), assets.size() - 1));
                Asset asset = assets.get(frameIndex);
                // Skips an asset already pending or on screen, so repeated progress within one
                // frame causes no decode.
                if (asset != null && asset != _nextAsset && asset != _currentAsset) {
                    _nextAsset = asset;
                    _executor.execute(_decodeRunnable);

                    DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                }
            }
        }
    };

    private class PendingProgressUpdate {
        boolean isPlaying;
        int currentProgress;
        int maxProgress;
    }

    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            Asset asset = null;
            BitmapFactory.Options optionsToUpdate = null;
            // Reads the request under the lock but decodes outside it, so onDraw on the UI thread
            // never waits on decoding.
            synchronized (_swapLock) {
                asset = _nextAsset;
                if (asset == null) {
                    return;
                }
                // Takes the swap options for this decode; clearing the field stops another run or
                // the disable path from recycling them too.
                optionsToUpdate = _swapOptions;
                _swapOptions = null;
            }

            BitmapFactory.Options updatedOptions =
                _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), asset, optionsToUpdate);

            synchronized (_swapLock) {
                // If updates were turned off during the decode, the frame is no longer wanted and
                // its bitmap is recycled rather than left unowned.
                if (_progressUpdatesEnabled) {
                    _nextOptions = updatedOptions;

                    // Runs off the UI thread, so it posts an invalidate; the swap happens in
                    // onDraw.
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else if (updatedOptions.inBitmap != null) {
                    updatedOptions.inBitmap.recycle();
                }
            }
        }
    };

    public AudioOverlayView(Context context, Article article, AudioOverlay overlay, Orientation orientation,
                            OverlayBindingActionService overlayBindingActionService,
                            BackgroundExecutor backgroundExecutor,
                            ActivityLifecycleService activityLifecycleService,
                            ThreadUtils threadUtils,
                            MediaUtils mediaUtils,
                            MediaPlaybackManager mediaPlaybackManager,
                            com.prilano.sport.image.BitmapFactory overlayBitmapFactory,
                            BitmapUtils bitmapUtils,
                            SignalFactory signalFactory) {
        super(context);
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = overlayBitmapFactory;
        _executor = backgroundExecutor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only portrait and landscape have asset lists; any other orientation throws.
        switch(orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        // Estimates memory from the first pause asset's size times min(count, 2): with three pause
        // frames it counts two. No pause assets or a null size gives 0.
        int memoryEstimate = 0;
        if(_pauseAssets != null && !_pauseAssets.isEmpty()) {
            Dimension dimension = _pauseAssets.get(0).size;
            if(dimension == null) {
                memoryEstimate = 0;
            } else {
                int poolSize = Math.min(_pauseAssets.size(), 2); // Estimate covers at most two frames.
                memoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height) * poolSize;
            }
        }
        _memoryEstimate = memoryEstimate;

        // A background-playing overlay reuses the manager's background playable when its article
        // id and overlay id match, so playback survives the view being recreated.
        if(_overlay.continuePlayingInBackground) {
            AudioPlayable backgroundAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
            if (backgroundAudioPlayable != null &&
                backgroundAudioPlayable.getArticle().getId().equals(_article.getId()) &&
                backgroundAudioPlayable.getAudioOverlay().id.equals(_overlay.id)) {

                _audioPlayable = backgroundAudioPlayable;
            }
        } else {
            // Reuse the focused playable if it belongs to this overlay.
            IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
            if (focusContent instanceof AudioPlayable &&
                ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId()) &&
                ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {

                _audioPlayable = (AudioPlayable) focusContent;
            }
        }

        // With no matching playable, a new one is built with the pause-frame count, 0 when that
        // list is null.
        if(_audioPlayable == null) {
            final OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            _audioPlayable = new AudioPlayable(_article, _overlay,
                                               _pauseAssets == null ? 0 : _pauseAssets.size(), tracker,
                                               threadUtils, mediaUtils, mediaPlaybackManager);
        }

        // Progress updates, and with them the decoded frames, follow the lifecycle: on for in view
        // and near, off for far, outside and exit far.
        _lifecycle = new OverlayLifecycleDelegate(this, overlayBindingActionService, _overlay.autoStart, _overlay.autoStartDelay, backgroundExecutor,
            activityLifecycleService, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int distance, WindowLocation sourceLocation) {
                super.onNear(distance, sourceLocation);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int distance, WindowLocation destLocation) {
                super.onFar(distance, destLocation);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Background-playing overlays keep their player; others are reset and released
                // when focus leaves.
                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Autostart only begins from the start, never over progress already made; tracking
                // and play run on the UI thread, posted there when called from another thread.
                if (_audioPlayable.getProgress() <= 0) {
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0, false);
                    } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object obj) {
                // While playing, no visibility blocker is added and false is returned.
                if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false;
                }

                return super.addVisibilityBlocker(obj);
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Claims the touch only while the overlay is in view.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                // A tap in view starts the lifecycle manually, then toggles: PLAYING pauses,
                // PAUSED or RESET plays, any other state throws.
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _lifecycle.manuallyStart();
                    IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                    switch(playDelegate.getPlayState()) {
                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;
                        case PAUSED:
                        case RESET:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;
                        default:
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                    }

                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Idempotent through _progressUpdatesEnabled, so repeated lifecycle calls in one direction do
     * nothing further.
     */
    private void enableProgressUpdates(boolean enable) {
        if (enable) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;
                _lifecycle.removeVisibilityBlocker(this);

                // The listener is attached only when some frame exists; without assets the overlay
                // plays sound with nothing drawn.
                if ((_playAssets != null && _playAssets.size() > 0) ||
                    (_pauseAssets != null && _pauseAssets.size() > 0)) {

                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;
                // Disabling adds this view as a visibility blocker and detaches the listener
                // before freeing frames, so no new decode is requested afterwards.
                _lifecycle.addVisibilityBlocker(this);

                _audioPlayable.setProgressListener(null);

                // Recycles the next, current and swap bitmaps under the lock and clears the
                // assets, so a later enable starts with no frame and redecodes.
                synchronized(_swapLock) {
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }

                    _nextOptions = null;
                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;
                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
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
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Frames are held only while in view or near, matching when progress updates are enabled;
        // other states report 0.
        switch(lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
        }
        return 0;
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
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
        // Runs the action on the UI thread, then signals the delegate once the playable has
        // handled it.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = null;
        synchronized (_swapLock) {
            // Swap: the ready frame becomes current, the old current goes to _swapOptions for the
            // next decode, and the pending slot is cleared.
            if (_nextOptions != null) { //we have a next frame ready
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;

                // Apply the progress update that was deferred while this frame was pending.
                if(_pendingProgressUpdate != null) {
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying,
                                                 _pendingProgressUpdate.currentProgress,
                                                 _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            }

            // Nothing is drawn while updates are disabled, even if a bitmap is still set.
            if (bitmap != null && _progressUpdatesEnabled) {
                // Fits the bitmap inside the view keeping aspect ratio and centres it: a 200x100
                // bitmap in a 400x300 view scales by min(2, 3) = 2 to 400x200 at left 0, top 50.
                float scale = Math.min((float)getMeasuredWidth() / bitmap.getWidth(),
                                       (float)getMeasuredHeight() / bitmap.getHeight());
                int scaledWidth = Math.round(scale * bitmap.getWidth());
                int scaledHeight = Math.round(scale * bitmap.getHeight());
                int left = Math.round((getMeasuredWidth() - scaledWidth) / 2);
                int top = Math.round((getMeasuredHeight() - scaledHeight) / 2);
                _canvasRect.set(left, top, left + scaledWidth, top + scaledHeight);
                canvas.drawBitmap(bitmap, null, _canvasRect, null); //Render image to canvas
            }
        }
    }
}
