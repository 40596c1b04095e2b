/*
 * A base for renderers that produce a RefCountedBitmap in the background. renderAsync wraps the
 * subclass's render in a task, schedules it on the shared priority scheduler and keeps it as the
 * one pending task, so repeated calls before it finishes return the same future. A load priority
 * must be set before the first call. Changing the priority later schedules any pending task again
 * under the new value. Completion or cancel drops the stored task, so the next renderAsync starts
 * a fresh render. The remaining methods are no-op hooks for subclasses that handle viewports,
 * scaling and layout.
 */
package com.prilano.sport.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.HorizontalJustification;
import com.prilano.sport.foliomodel.ScalingBehavior;
import com.prilano.sport.foliomodel.VerticalJustification;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer {
	
	private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
	private LoadPriority _loadPriority = null;
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
	
	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
		_taskScheduler = taskScheduler;
	}
	
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> optionalCallback) {
		if (_loadPriority == null) {
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		}
		ListenableFutureTask<RefCountedBitmap> future;
				
		// When a task is already pending it is reused, and optionalCallback is not attached to it,
		// so only the returned future reports the result to that caller.
		if (_renderTask != null) {
			future = _renderTask;
		} else {
			future = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
				@Override
				public RefCountedBitmap call() throws Exception {
					return render();
				}
			});
			
			// This callback is added before scheduling, so the stored task is cleared on both
			// success and failure, even if the task finishes at once.
			Futures.addCallback(future, new FutureCallback<RefCountedBitmap>() {
				@Override
				public void onFailure(Throwable error) {
					clearRenderTask();
				}
				
				@Override
				public void onSuccess(RefCountedBitmap bitmap) {
					clearRenderTask();
				}
			});
			
			if (optionalCallback != null) {
				Futures.addCallback(future, optionalCallback);
			}
			_taskScheduler.schedule(future, _loadPriority);
			_renderTask = future;			
		}
		
		return future;
	}
	
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
	
	public synchronized void setLoadPriority(LoadPriority priority) {
		if (priority == _loadPriority) {
			return;
		}
		
		if (_renderTask != null) {
			// The pending task is passed to the scheduler again under the new priority.
			_taskScheduler.schedule(_renderTask, priority);
		}
		
		_loadPriority = priority;
	}
	
	/**
	 * Cancel the current render task if there is one.
	 */
	public synchronized void cancel() {
		if (_renderTask != null) {
			_renderTask.cancel(true);
		}
		_renderTask = null;
	}
	
	/**
	 * Called when the render task completes so that no reference to the finished task is kept.
	 */
	private synchronized void clearRenderTask() {
		_renderTask = null;
	}
	
	/* --------------------------- Overridable Methods --------------------------- */

	public boolean isViewportScalable() {
		return false;
	}
	
	public void setScalingFactor(float horizontal, float vertical) {
		return;
	}
	
	public void setViewport(Rect rect) {
		return;
	}
	
	public Rect getViewport() {
		return null;
	}

	public void setContentDeclaredSize(Dimension contentDimensions) {
		return;
	}
	
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
		return;
	}
	
	public void unload() {
		// do nothing
	}

	public void setWindowSize(Dimension dimension) {
		return;
	}

	public void setHorizontalJustification(HorizontalJustification justification) {
		return;
	}

	public void setVerticalJustification(VerticalJustification justification) {
		return;
	}
}
