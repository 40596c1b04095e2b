/*
 * Displays one asset as a bitmap produced asynchronously by an AbstractRenderer, driven by
 * lifecycle states from ContentLifecycleDelegate. In-view and near states call load, which starts
 * a render or raises its priority; far only lowers a pending render's priority; outside and
 * exit-far unload everything. Render results come back on the UI thread to onRendered, which parks
 * them in _postedBitmap, and onDraw swaps that into _canvasBitmap. Scaling and viewport calls feed
 * the renderer and, for viewport scalable renderers, restart or drop renders. Each
 * RefCountedBitmap held here is released when it is replaced, found stale or unloaded.
 */
package com.prilano.sport.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.prilano.sport.MainApplication;
import com.prilano.sport.content.delegates.ContentLifecycleDelegate;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.delegates.IContentLifecycle.LifecycleState;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Shows the bitmap its renderer makes of an asset. Renders when near or in view, keeps the bitmap
 * while far, and releases it outside. A viewport scalable renderer draws only the visible part of
 * the zoomed content, so it renders only while zoomed in.
 */
public class AssetView extends View implements IContent, IScalableContent {

    /**
     * Injected in the constructor before anything else uses them.
     */
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;
    @Inject ThreadUtils _threadUtils;

    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    /** Set on the UI thread when a render completes; onDraw moves it to _canvasBitmap. */
    protected RefCountedBitmap _postedBitmap = null;
    /**
     * The bitmap onDraw draws; this view owns one reference and releases it when it is replaced or
     * unloaded.
     */
    protected RefCountedBitmap _canvasBitmap = null;
    /**
     * Reused on every draw to avoid allocating a Rect per frame.
     */
    protected final Rect _canvasBitmapRect = new Rect();
    /** Both factors include _scalingFactorAdjuster, as passed to the renderer. */
    protected float _scalingFactor = 1f;
    protected float _anchorScalingFactor = 1f;
    /**
     * Multiplies both scales given to setScalingFactor; at 1 they pass through unchanged.
     */
    protected float _scalingFactorAdjuster = 1f;
    /** Visible part of this view, in its own coordinates; only kept for viewport scalable renderers. */
    protected final Rect _currentViewport = new Rect();

    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Bitmap filtering smooths the bitmap when it is drawn stretched to a different size.
     */
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * The pending render; callbacks compare against it by identity to discard results of canceled
     * or older renders.
     */
    private ListenableFuture<RefCountedBitmap> _renderFuture = null;

    public AssetView(Context context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _asset = asset;
        _renderer = renderer;

        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // Starts a render, or only raises the priority of one already pending.
                load();
            }

            @Override
            public void onNear(int priority, WindowLocation location) {
                super.onNear(priority, location);
                load();
            }

            @Override
            public void onFar(int priority, WindowLocation location) {
                super.onFar(priority, location);
                // A loaded bitmap is kept; a pending render drops to the far priority.
                if (_renderFuture != null) {
                    _renderer.setLoadPriority(getLoadPriority());
                }
            }

            @Override
            public void onOutside() {
                // Unload cancels the render, unloads the renderer, releases both bitmaps and
                // reports ready state NONE before the delegate's own handling.
                unload();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unload();
                super.onExitFar();
            }
        };
    }

    private boolean isNearOrInView() {
        // Relies on the declaration order of LifecycleState: NEAR and every state declared after
        // it count as near or in view.
        return _lifecycleDelegate.getLifecycleState().ordinal() >= LifecycleState.NEAR.ordinal();
    }

    private boolean needsRender() {
        // A normal renderer always needs a render; a viewport scalable one only while zoomed with
        // a viewport, e.g. anchor 1.0, scale 2.0 and a non-empty viewport give true, and back at
        // scale 1.0 give false.
        return !_renderer.isViewportScalable() || (_scalingFactor != _anchorScalingFactor && !_currentViewport.isEmpty());
    }

    private void load() {
        if (!needsRender()) {
            return;
        }
        // A bitmap already held is reported as fully ready without rendering again.
        if (_postedBitmap != null || _canvasBitmap != null) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else if (_renderFuture == null) {
            startRender();
        } else {
            // A render is pending, so only its priority is brought up to the current state.
            _renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        }
    }

    private void startRender() {
        _renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        // Callers joining a pending task must use the returned future, so the callback goes on it.
        final ListenableFuture<RefCountedBitmap> future = _renderer.renderAsync(null);
        // Set before the callback is attached, because a callback on an already finished future
        // can run at once and compares against this field.
        _renderFuture = future;
        Futures.addCallback(future, new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap result) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRendered(future, result);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared only if still current; a newer render may already have replaced
                        // it.
                        if (future == _renderFuture) {
                            _renderFuture = null;
                        }
                    }
                });
                // Out of memory is reported with the current state; a cancellation comes from
                // cancelRender and is expected, so it is not logged.
                if (t instanceof OutOfMemoryError) {
                    _memoryManager.onOutOfMemory(AssetView.this, _lifecycleDelegate.getLifecycleState());
                } else if (!(t instanceof CancellationException)) {
                    DpsLog.w(DpsLogCategory.RENDERER, t, "Failed to render %s", _renderer);
                }
            }
        });
    }

    /** Runs on the UI thread. A result of a canceled or superseded render is released. */
    private void onRendered(ListenableFuture<RefCountedBitmap> future, RefCountedBitmap result) {
        // Identity, not equality: only the future last stored in _renderFuture is current.
        final boolean current = future == _renderFuture;
        if (current) {
            _renderFuture = null;
        }
        // A null result leaves nothing to keep or release.
        if (result == null) {
            return;
        }
        // A stale result, or one that arrives after zooming back out, is released at once so its
        // reference is not kept.
        if (!current || !needsRender()) {
            result.release();
            return;
        }
        // A posted bitmap that was never drawn is replaced, so its reference is released here.
        if (_postedBitmap != null) {
            _postedBitmap.release();
        }
        _postedBitmap = result;
        // onDraw picks up the posted bitmap on the next frame.
        invalidate();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    private void cancelRender() {
        if (_renderFuture != null) {
            // Canceling makes the callback fail with a CancellationException, which is not logged;
            // clearing the field means any result that still arrives is treated as stale.
            _renderFuture.cancel(true);
            _renderFuture = null;
        }
        _renderer.cancel();
    }

    private void releaseBitmaps() {
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
        }
        invalidate();
    }

    private void unload() {
        // The render is canceled and cleared first, so a result arriving after the bitmaps are
        // released fails the current check in onRendered and is released.
        cancelRender();
        _renderer.unload();
        releaseBitmaps();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    /** Returns whether the viewport changed. */
    private boolean updateViewport(Rect rect) {
        // No change for a normal renderer, or when the viewport is the same; a null rect counts as
        // the same as an already empty viewport.
        if (!_renderer.isViewportScalable() || (rect == null ? _currentViewport.isEmpty() : rect.equals(_currentViewport))) {
            return false;
        }
        if (rect == null) {
            _currentViewport.setEmpty();
        } else {
            _currentViewport.set(rect);
        }
        _renderer.setViewport(rect);
        return true;
    }

    @Override
    public void setScalingFactor(float baseScale, float newScale, Rect rect, boolean force) {
        // Both scales are adjusted before comparing: base 1, new 2 and adjuster 0.5 give anchor
        // 0.5 and scale 1.0.
        final float anchor = baseScale * _scalingFactorAdjuster;
        final float scale = newScale * _scalingFactorAdjuster;
        // force reapplies the values to the renderer even when nothing changed.
        if (force || anchor != _anchorScalingFactor || scale != _scalingFactor) {
            _anchorScalingFactor = anchor;
            _scalingFactor = scale;
            _renderer.setScalingFactor(anchor, scale);
            // The viewport is only recorded here; a new render starts in setViewportWhenScaled,
            // once scaling has settled.
            updateViewport(rect);
            invalidate();
        }
    }

    /** Renders the new viewport once scaling has settled; zoomed out, the viewport bitmap is dropped. */
    @Override
    public void setViewportWhenScaled(Rect rect, boolean force) {
        if (!_renderer.isViewportScalable()) {
            return;
        }
        final boolean changed = updateViewport(rect);
        // Zoomed back out, so the pending render and the viewport bitmap are dropped.
        if (!needsRender()) {
            cancelRender();
            releaseBitmaps();
        } else if ((changed || force) && isNearOrInView()) {
            cancelRender();
            startRender();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The newly posted bitmap replaces the drawn one, whose reference is released.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }
        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
            return;
        }
        if (_renderer.isViewportScalable()) {
            // Drawn where its viewport lies, and only at the scale it was rendered for.
            final Rect viewport = _canvasBitmap.getViewport();
            // Nothing is drawn while not zoomed, or when the bitmap was rendered for another
            // scale, e.g. rendered at 2.0 while the view is now at 3.0, until a render for the
            // current scale arrives.
            if (viewport == null || viewport.isEmpty() || _scalingFactor == _anchorScalingFactor
                    || _canvasBitmap.getScalingFactor() != _scalingFactor) {
                return;
            }
            _canvasBitmapRect.set(viewport);
        } else {
            // A whole-asset bitmap is stretched over the full view.
            _canvasBitmapRect.set(0, 0, getWidth(), getHeight());
        }
        // A null source rect draws the whole bitmap into the target rect.
        canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, _paint);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /** Bitmaps are held from near to far; a viewport bitmap covers at most the viewport. */
    @Override
    public int getMemoryEstimate(LifecycleState state) {
        // States before FAR hold no bitmap, since outside and exit-far release it.
        if (state.ordinal() < LifecycleState.FAR.ordinal()) {
            return 0;
        }
        if (!_renderer.isViewportScalable()) {
            // Sized from the asset's own width and height, whatever scale is shown.
            return _bitmapUtils.getEstimatedBitmapSizeInBytes(_asset.size.width, _asset.size.height);
        }
        // A viewport bitmap is sized from the current viewport, and counts 0 while zoomed out
        // because none is kept then.
        return needsRender() ? _bitmapUtils.getEstimatedBitmapSizeInBytes(_currentViewport.width(), _currentViewport.height()) : 0;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Only software and hardware layers are accepted; any other type, such as none, is not
        // applied and returns false.
        if (layerType == View.LAYER_TYPE_SOFTWARE || layerType == View.LAYER_TYPE_HARDWARE) {
            super.setLayerType(layerType, null);
            return true;
        }
        return false;
    }
}
