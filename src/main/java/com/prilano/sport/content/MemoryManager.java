package com.prilano.sport.content;

import com.prilano.sport.MainApplication;
import com.prilano.sport.content.delegates.IContentLifecycle.LifecycleState;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager {
	/** The maximum amount of memory available to the application, in bytes. */
	private final int _maxDeviceMemory;
	/** The share of the device memory that content may reserve. */
	private final int _maxReservedMemory;
	/** The memory manager is being used actively by adding or removing content elements. */
	private boolean _memoryUpdateActive = false;
	/** True if we've attempted to reduce the load windows due to out of memory errors. */
	private boolean _loadWindowsDecreased = false;
	/** The amount of application memory which has been reserved to cache assets. */
	private int _reservedMemory = 0;
	/** Whether or not we can fit all content views and overlays in the viewport. */
	private boolean _inViewContentCanFit = true;
	/** Contains all content which has triggered an out of memory error. */
	private final Set<Object> _outOfMemoryContent = new HashSet<Object>();
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	ThreadUtils _threadUtils;
	private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
		@Override
		public void run() {
			_invalidateReservedMemorySignal.dispatch(null);
		}
	};
	private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

	/** Fired after an out of memory error or after the lifecycle windows are invalidated. */
	public Signal<Void> getInvalidateReservedMemorySignal() {
		return _invalidateReservedMemorySignal;
	}

	@Inject
	public MemoryManager(final SignalFactory signalFactory) {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_invalidateReservedMemorySignal = signalFactory.createSignal();
		// Megabytes to bytes in int arithmetic; above 2047 MB this overflows.
		_maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
		// 40% of device memory: with 256 MB, 268435456 bytes gives a cap of 107374182.
		_maxReservedMemory = (int) (_maxDeviceMemory * 0.4F);
	}

	public synchronized void startMemoryPass() {
		if (_memoryUpdateActive) {
			throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
		}
		DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
		// Each pass recounts reservations from zero, so content must be re-added every pass.
		_reservedMemory = 0;
		_inViewContentCanFit = true;
		_memoryUpdateActive = true;
	}

	public boolean addContent(final IContent iContent, final WindowLocation windowLocation, final LifecycleState lifecycleState) {
		// Once IN_VIEW content overflows, only more IN_VIEW content may be added during the pass.
		if (!_inViewContentCanFit && lifecycleState != LifecycleState.IN_VIEW) {
			throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
		}

		boolean fitsInBudget = false;
		final int memoryEstimate = iContent.getMemoryEstimate(lifecycleState);
		// The estimate is counted even when the method returns false, so rejected content still
		// raises the total.
		_reservedMemory += memoryEstimate;
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, iContent.getClass().getSimpleName(), memoryEstimate);

		if (_reservedMemory > _maxReservedMemory) {
			if (lifecycleState == LifecycleState.IN_VIEW) {
				_inViewContentCanFit = false;
			}
		} else {
			fitsInBudget = true;
		}
		return fitsInBudget;
	}

	public void removeContent(final IContent iContent, final WindowLocation windowLocation, final LifecycleState lifecycleState) {
		final int memoryEstimate = iContent.getMemoryEstimate(lifecycleState);
		// Must use the same lifecycle state as the matching add, or the total drifts.
		_reservedMemory -= memoryEstimate;
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, iContent.getClass().getSimpleName(),
				memoryEstimate);
	}

	public synchronized void endMemoryPass() {
		if (!_memoryUpdateActive) {
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
		}
		DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
		_memoryUpdateActive = false;
	}

	public synchronized boolean isMemoryPassActive() {
		return _memoryUpdateActive;
	}

	/**
	 * Attempts to fix out of memory errors by decreasing the default load windows. Once the windows are decreased, further out of memory errors on IN_VIEW content schedule a delayed
	 * retry.
	 */
	public synchronized void onOutOfMemory(final Object iContent, final LifecycleState lifecycleState) {
		// Each content object triggers handling at most once until the windows are invalidated.
		if (_outOfMemoryContent.contains(iContent)) {
			DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, iContent);
		} else {
			_outOfMemoryContent.add(iContent);
			if (!_loadWindowsDecreased) {
				_loadWindowsDecreased = true;
				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, iContent);

				// The first new error shrinks every window except IN_VIEW to OUTSIDE, then
				// invalidates immediately.
				for (final WindowLocation windowLocation : WindowLocation.values()) {
					if (windowLocation != WindowLocation.IN_VIEW) {
						windowLocation.setLifecycleState(LifecycleState.OUTSIDE);
					}
				}

				_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
			} else if (lifecycleState == LifecycleState.IN_VIEW) {
				// Later errors retry only IN_VIEW content, three seconds later; others are
				// ignored.
				final long retryDelay = 3000;
				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, iContent.getClass().getSimpleName(), retryDelay);
				_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, retryDelay, true);
			} else {
				DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, iContent);
			}
		}
	}

	/**
	 * Called when a forceful reset of the window states and out of memory errors is necessary.
	 * 
	 * Resets out of memory errors and allows the load windows to be sized up again after content is reloaded.
	 */
	public synchronized void onLifecycleWindowsInvalidated() {
		// Restores windows and clears recorded errors so load windows can grow again.
		for (final WindowLocation windowLocation : WindowLocation.values()) {
			windowLocation.reset();
		}
		_loadWindowsDecreased = false;
		_outOfMemoryContent.clear();
		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
	}
}
