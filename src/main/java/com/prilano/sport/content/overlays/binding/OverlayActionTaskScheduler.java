/*
 * Runs overlay action runnables on a given executor while capping how many run at once, and queues
 * the rest in arrival order. Each started runnable is wrapped in a Guava ListenableFutureTask
 * whose completion listener frees its slot and starts the next queued entry. The running set, the
 * wrapper map and the queue are shared state guarded by this object's lock. Entries carry an id
 * and an event type, so callers can cancel queued and running work selectively or all at once.
 */
package com.prilano.sport.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler {
    /**
     * Queue entry that keeps the id and event with the runnable, so a queued item can be matched
     * for cancellation and later rescheduled with the same keys.
     */
    private static final class QueuedRunnable {
        final Runnable                         runnable;
        final String                           id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(final Runnable function, final String id, final OnEventOverlayBinding.Type event) {
            this.runnable = function;
            this.id = id;
            this.event = event;
        }
    }

    /**
     * Running entry: the future task is what gets executed and cancelled, while the id and event
     * are matched by the cancel methods.
     */
    private static final class Wrapper {
        final ListenableFutureTask<Void>       task;
        final String                           id;
        final OnEventOverlayBinding.Type event;

        Wrapper(final ListenableFutureTask<Void> task, final String id, final OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            // Cancelling with interruption interrupts the thread running the task; the listener
            // added in wrap still fires, so onTaskComplete runs and frees the slot.
            task.cancel(true);
        }
    }

    private final Executor                 _executor;
    private final int                      _maxSimultaneousTasks;

    private final BlockingQueue<QueuedRunnable> _queue        = new LinkedBlockingQueue<QueuedRunnable>();

    private final Set<Runnable>                 _runningTasks = new LinkedHashSet<Runnable>(); // not thread safe but we'll
                                                                                               // always use it into a
                                                                                               // synchronized block

    private boolean                             _isPaused     = false;

    /**
     * Maps each running runnable to its wrapper and is kept in step with _runningTasks, whose size
     * alone decides capacity.
     */
    private Map<Runnable, Wrapper>              _runnableToWrapper;

    public OverlayActionTaskScheduler(final Executor executor, final int maxSimultaneousTasks) {
        // A limit below one would leave every scheduled runnable queued forever, since nothing
        // could ever start.
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }

        _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Schedules a runnable to run.
     * 
     * Runnables are scheduled to run asap, unless you are at capacity, in which case you get queued
     * 
     * This method is thread-safe
     */
    public synchronized void schedule(final Runnable runnable, final String id, final OnEventOverlayBinding.Type event) {
        // With a limit of 2 and two entries running, a third call goes to the queue; when one
        // finishes, onTaskComplete polls it and calls back into this method, which now finds a
        // free slot.
        if (hasCapacityToRun() && !_isPaused) {
            final Wrapper wrapper = wrap(runnable, id, event);
            // Both records are made before the task goes to the executor: an executor that runs it
            // on this thread fires the completion listener at once, and onTaskComplete must find
            // the entries to remove them.
            _runnableToWrapper.put(runnable, wrapper);
            _runningTasks.add(runnable);

            _executor.execute(wrapper.task);
        } else {
            // The queue is a LinkedBlockingQueue created without a bound, so offer fails only at
            // its maximum capacity.
            if (!_queue.offer(new QueuedRunnable(runnable, id, event))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        }
    }

    /**
     * Cancels all the queue and running tasks that matched the given id
     *
     * This method is thread-safe
     */
    public synchronized void cancelTasksById(final String id) {
        // Queued matches are dropped first, so the slots freed by cancelling running matches below
        // cannot start them.
        for (final Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext();) {
            if (it.next().id.equals(id)) {
                it.remove();
            }
        }

        // Iterates a copy because each cancel runs onTaskComplete on this thread, which edits
        // _runningTasks and may schedule a queued runnable into it.
        for (final Iterator<Runnable> it = new ArrayList<Runnable>(_runningTasks).iterator(); it.hasNext();) {
            final Runnable task = it.next();
            final Wrapper wrapper = _runnableToWrapper.get(task);
            if (wrapper != null && wrapper.id.equals(id)) {
                // Removing the entries before cancelling turns the removals in onTaskComplete into
                // no-ops, so it only starts the next queued entry.
                _runnableToWrapper.remove(task);
                _runningTasks.remove(task);
                wrapper.cancel();
            }
        }
    }

    /**
     * Cancels all the queue and running tasks that matched the given id and event enum type
     *
     * This method is thread-safe
     */
    public synchronized void cancelTasksByIdAndEventType(final String id, final OnEventOverlayBinding.Type eventType) {
        // Same as cancelTasksById, except an entry must match both the id and the event type;
        // other events for the same id keep running.
        for (final Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext();) {
            QueuedRunnable next = it.next();
            if (next.id.equals(id) && next.event == eventType) {
                it.remove();
            }
        }

        for (final Iterator<Runnable> it = new ArrayList<Runnable>(_runningTasks).iterator(); it.hasNext();) {
            final Runnable task = it.next();
            final Wrapper wrapper = _runnableToWrapper.get(task);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == eventType) {
                _runnableToWrapper.remove(task);
                _runningTasks.remove(task);
                wrapper.cancel();
            }
        }
    }

    /**
     * Clearing the queue first leaves onTaskComplete, triggered by each cancel, nothing to start,
     * so the scheduler ends idle.
     */
    public synchronized void cancelAll() {
        _queue.clear();

        for (final Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext();) {
            final Wrapper wrapper = _runnableToWrapper.get(it.next());
            // The entry is removed through the iterator before cancel, so the listener's own
            // removal finds nothing and the set is not changed behind the iterator.
            it.remove();

            if (wrapper != null) {
                wrapper.cancel();
            }
        }

        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        // Counts only the running set; queued entries do not count against the limit.
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Called from the future's listener on whichever thread completed it, after a normal finish,
     * an exception or a cancellation.
     */
    private synchronized void onTaskComplete(final Runnable task, final String id) {
        _runnableToWrapper.remove(task);
        _runningTasks.remove(task);

        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, final OnEventOverlayBinding.Type event) {
        // The null result makes this a Future<Void>; an exception thrown by the runnable is
        // captured by the future instead of reaching the executor, so a failing task still frees
        // its slot.
        ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);
        listenableTask.addListener(new Runnable() {

            @Override
            public void run() {
                onTaskComplete(task, id);
            }

        }, MoreExecutors.sameThreadExecutor());

        return new Wrapper(listenableTask, id, event);
    }

    private synchronized void runNextTask() {
        if (_isPaused) {
            return;
        }

        // Only one entry is taken per completion; if schedule finds no capacity, the entry is
        // offered back to the tail of the queue.
        QueuedRunnable next = _queue.poll();

        if (next != null) {
            schedule(next.runnable, next.id, next.event);
        }
    }
}
