package com.prilano.sport.library.preview;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.concurrent.PrioritizedTaskScheduler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fulfills individual preview requests, making sure that the request is satisfied in an optimal
 * fashion and delivering a result to the corresponding {@link FolioPreviewProvider.RequestFuture}.
 * Optionally, the user (client code) will be able to cancel a future to indicate that it is no
 * longer interested in the result of the request.
 */
class RequestFulfiller {

    public static class Result {

        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result (final RequestFulfiller requestFulfiller, final RefCountedBitmap result) {
            this.fulfiller = requestFulfiller;
            this.previewBitmap = result;
        }
    }

    // The state of the request. See updateCurrentLoadTask() for more info.
    private enum State {
        INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
        DONE
    }

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    private State _state = State.INITIALIZED;
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<>();
    private FutureTask<RefCountedBitmap> _currentTask = null;

    public RequestFulfiller(
            final PreviewDescriptor descriptor,
            final PreviewCache memoryCache,
            final PreviewCache diskCache,
            final PreviewProvider remoteProvider,
            final PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
            final PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
            final SignalFactory signalFactory) {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    /**
     * Adds the specified future as a pending request. If it is the first request, work begins.
     * If it has a higher priority than the existing requests, the current load task is replaced
     * by a new task with the raised priority. Returns false if this fulfiller is already done or
     * the future was already added.
     */
    public synchronized boolean addRequestFuture(final FolioPreviewProvider.RequestFuture future) {
        final PreviewLoadPriority priorBest = getHighestRequestPriority();
        // Registration is refused once DONE, so a late future is never attached to a finished
        // request; the caller sees false and must start over.
        final boolean requestRegistered = _state != State.DONE && _requestFutures.add(future);

        if (requestRegistered) {
            // Size 1 after a successful add means this is the first pending future, so no load
            // task exists yet and work must start.
            if (_requestFutures.size() == 1) {
                beginWork();
            } else if (priorBest != null && future.getPriority().compareTo(priorBest) < 0) {
                updateCurrentLoadTask();
            }
        }

        return requestRegistered;
    }

    public void removeRequestFuture(final FolioPreviewProvider.RequestFuture future) {
        synchronized (this) {
            if (_state != State.DONE) {
                DpsLog.i(
                        DpsLogCategory.PREVIEW_IMAGES,
                        "[Request Context] [%s] Removing future.",
                        _descriptor,
                        future.getPriority().toString());
                // Only a future that was actually pending can trigger a reschedule or completion;
                // removing an unknown future does nothing.
                if (_requestFutures.remove(future)) {
                    final PreviewLoadPriority nextPriority = getHighestRequestPriority();
                    // A null best priority can only come from an empty set. Completing with null
                    // tells the done signal nobody is waiting.
                    if (nextPriority == null) {
                        if (_requestFutures.size() == 0) {
                            handleCompletion(null);
                        } else {
                            throw new IllegalStateException("Couldn't find next priority, yet there " +
                                    "are outstanding requests!");
                        }
                    } else if (future.getPriority().compareTo(nextPriority) < 0) {
                        updateCurrentLoadTask();
                    }
                }
            }
        }
    }

    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    /**
     * Returns the smallest priority by compareTo, meaning the most urgent, or null when no futures
     * are pending.
     */
    private synchronized PreviewLoadPriority getHighestRequestPriority() {
        PreviewLoadPriority best = null;
        for (final FolioPreviewProvider.RequestFuture r : _requestFutures) {
            PreviewLoadPriority requestPriority = r.getPriority();
            if (best == null || requestPriority.compareTo(best) < 0) {
                best = requestPriority;
            }
        }
        return best;
    }

    private synchronized void beginWork() {
        // Only start if no load task is running yet.
        if (_currentTask == null) {
            RefCountedBitmap result;
            try {
                result = _memoryCache.getPreview(_descriptor);
            } catch (final InterruptedException e) {
                // An interrupted memory lookup is treated as a miss, so loading falls through to
                // disk instead of failing.
                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES,
                        e,
                        "Retrieval from the memory cache isn't expected to be interruptable!");
                result = null;
            }

            if (result != null) {
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Request Context] [%s] Loaded from memory cache.",
                        android.os.Process.myTid(),
                        _descriptor);
                // The extra retain is balanced by the release in handleCompletion after every
                // future and the done signal have been given the bitmap.
                result.retain();
                handleCompletion(result);
            } else {
                _state = State.LOADING_FROM_DISK;
                updateCurrentLoadTask();
            }
        }
    }

    // Replaces the current task with the one that should be running for the request.
    // Based on the current state, the task to schedule will dictate where the result is retrieved
    // from. The disk cache will be checked first before eventually resolving to a remote load.
    private synchronized void updateCurrentLoadTask() {
        final PreviewProvider taskProvider; // the load provider to handle the request
        final PrioritizedTaskScheduler<PreviewLoadPriority> taskScheduler; // corresponding scheduler

        if (_state == State.LOADING_FROM_DISK) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Updating task to load from disk.",
                    android.os.Process.myTid(),
                    _descriptor);
            taskProvider = _diskCache;
            taskScheduler = _diskLoadScheduler;
        } else if (_state == State.LOADING_REMOTE_RESOURCE) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Updating task to remote load.",
                    android.os.Process.myTid(),
                    _descriptor);
            taskProvider = _remoteProvider;
            taskScheduler = _remoteLoadScheduler;
        } else {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        // Create the load task and the listener that handles its result.
        final AtomicReference<RefCountedBitmap> bitmap = new AtomicReference<RefCountedBitmap>(null);
        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
            @Override
            public RefCountedBitmap call() throws Exception {
                bitmap.set(taskProvider.getPreview(_descriptor));
                return bitmap.get();
            }
        });

        // The listener runs on whichever thread completes or cancels the task and takes this
        // object's lock, so it is serialized with add, remove and rescheduling.
        task.addListener(new Runnable() {
            @Override
            public void run() {
                synchronized (RequestFulfiller.this) {
                    if (task.isCancelled()) {
                        DpsLog.d(
                                DpsLogCategory.PREVIEW_IMAGES,
                                "[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
                                android.os.Process.myTid(),
                                _descriptor,
                                System.identityHashCode(this));
                        // A cancelled task that is no longer current was replaced on purpose, and
                        // its cancellation is ignored. Only cancelling the current task, for
                        // example from outside, leads to a reschedule or completion.
                        if (_currentTask == task) {
                            if (_requestFutures.size() > 0) {
                                // The current task was cancelled, but there are still futures waiting to be
                                // satisfied, so schedule a new one.
                                DpsLog.d(
                                        DpsLogCategory.PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task preempted but futures still exist.",
                                        android.os.Process.myTid(),
                                        _descriptor);
                                updateCurrentLoadTask();
                            } else {
                                DpsLog.d(
                                        DpsLogCategory.PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task preempted and no more futures.",
                                        android.os.Process.myTid(),
                                        _descriptor);
                                handleCompletion(null);
                            }
                        }
                    } else {
                        RefCountedBitmap result;
                        try {
                            result = task.get();
                        } catch (final Exception e) {
                            // Retries only a remote load that was interrupted without being
                            // cancelled while futures are still waiting. Every other failure is
                            // treated as a null result.
                            if (e.getCause() instanceof InterruptedException &&
                                    task.isCancelled() == false &&
                                    _state == State.LOADING_REMOTE_RESOURCE &&
                                    _requestFutures.size() > 0) {
                                // Somehow this task caught an InterruptedException that wasn't because it was cancelled!
                                // Do a retry to be nice.
                                DpsLog.d(
                                        DpsLogCategory.PREVIEW_IMAGES,
                                        "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.",
                                        android.os.Process.myTid(),
                                        _descriptor);
                                updateCurrentLoadTask();
                                return;
                            }
                            result = null;
                        }
                        // A disk miss or disk failure moves on to a remote load; a null from the
                        // remote stage completes with null.
                        if (result == null && _state == State.LOADING_FROM_DISK) {
                            _state = State.LOADING_REMOTE_RESOURCE;
                            updateCurrentLoadTask();
                        } else {
                            DpsLog.d(
                                    DpsLogCategory.PREVIEW_IMAGES,
                                    "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
                                    android.os.Process.myTid(),
                                    _descriptor,
                                    System.identityHashCode(result),
                                    _state);
                            handleCompletion(result);
                        }
                    }
                }
            }
        }, MoreExecutors.sameThreadExecutor());

        PreviewLoadPriority priority = getHighestRequestPriority();
        DpsLog.d(
                DpsLogCategory.PREVIEW_IMAGES,
                "[%s] [Request Context] [%s] Starting task [%s]",
                android.os.Process.myTid(),
                _descriptor,
                System.identityHashCode(task));
        // The new task is scheduled before the old one is cancelled. When the old task's cancel
        // listener runs, it sees it is not current and does nothing.
        taskScheduler.schedule(task, priority);

        // Swap in the new task as the current one.
        FutureTask<RefCountedBitmap> previousTask = _currentTask;
        _currentTask = task;

        DpsLog.d(
                DpsLogCategory.PREVIEW_IMAGES,
                "[%s] [Request Context] [%s] Current task now [%s]",
                android.os.Process.myTid(),
                _descriptor,
                System.identityHashCode(task));

        // Safe to cancel the task now even if running since we already switched over the new one.
        if (previousTask != null) {
            DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Cancelling task [%s]",
                    android.os.Process.myTid(),
                    _descriptor,
                    System.identityHashCode(previousTask));
            // Interrupting a running task is allowed; its listener ignores it because _currentTask
            // already points to the new task.
            previousTask.cancel(true);
        }
    }

    private synchronized void handleCompletion(final RefCountedBitmap result) {
        // Set DONE first so that cancelling in cleanUp and any nested add or remove call see the
        // request as finished.
        _state = State.DONE;
        for (final FolioPreviewProvider.RequestFuture r : _requestFutures) {
            DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
                    android.os.Process.myTid(),
                    _descriptor,
                    System.identityHashCode(result),
                    System.identityHashCode(r));
            r.setFinalResult(result);
        }
        _doneSignal.dispatch(new Result(this, result));
        if (result != null) {
            // Drops the reference added in beginWork; futures and signal handlers that keep the
            // bitmap must retain it themselves.
            result.release();
        }
        cleanUp();
    }

    private synchronized void cleanUp() {
        _requestFutures.clear();
        if (_currentTask != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Request Context] [%s] Cleaning up current task [%s]",
                    android.os.Process.myTid(),
                    _descriptor,
                    System.identityHashCode(_currentTask));
            // Cancelling here fires the listener synchronously; _currentTask is nulled first, so
            // the listener sees the task is no longer current and does nothing.
            final FutureTask<RefCountedBitmap> taskToCancel = _currentTask;
            _currentTask = null;
            taskToCancel.cancel(true);
        }
    }
}
