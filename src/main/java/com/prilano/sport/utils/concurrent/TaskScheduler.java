/*
 * Limits how many Runnables run at once on a given Executor and queues the rest. schedule starts a
 * task when a slot is free and the scheduler is not paused, and otherwise queues it. Each started
 * task is wrapped in a future whose completion listener frees its slot and pulls the next queued
 * task. pause only stops new starts, and resume drains the queue up to the limit. All state is
 * guarded by this object's reentrant monitor, so completion callbacks may run inside schedule or
 * cancel.
 */
package com.prilano.sport.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public class TaskScheduler {

    private final Executor _executor;
    private final BlockingQueue<Runnable> _queue;
    private final int _maxSimultaneousTasks;
    /**
     * Tasks started and not yet completed or cancelled; the limit is checked against its size.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private boolean _isPaused = false;

    /**
     * Holds only running tasks, so cancel can reach their futures.
     */
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1)
            throw new IllegalArgumentException("Must be able to run at least 1 task!");

        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(Runnable task) {
        if (hasCapacityToRun() == false || _isPaused) {
            // On a bounded queue that is full, add throws IllegalStateException.
            _queue.add(task);
        } else {
            ListenableFutureTask<Void> wrapper = wrap(task);
            // The map and set are filled before execute, so an executor that runs the wrapper
            // inline can still clear them through onTaskComplete.
            _taskToWrapper.put(task, wrapper);
            _runningTasks.add(task);
            _executor.execute(wrapper);
        }
    }

    public synchronized void resume() {
        if (_isPaused == true) {
            _isPaused = false;
            // Starts queued tasks up to the limit, and each completion starts the next one.
            while (_isPaused == false && hasCapacityToRun() && _queue.isEmpty() == false) {
                runNextTask();
            }
        }
    }

    public synchronized void pause() {
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    public synchronized void cancel(Runnable runnable) {
        // A task still waiting in the queue has no entry here and stays queued.
        ListenableFuture<Void> future = _taskToWrapper.get(runnable);
        if (future != null) {
            // Cancelling fires the completion listener at once, so the slot is freed and the next
            // task started even while the interrupted thread may still be running.
            future.cancel(true);
        }
    }

    public synchronized void cancelAll() {
        // The queue is cleared first, so the listener each cancel fires finds nothing to start.
        _queue.clear();
        Iterator<Runnable> itr = _runningTasks.iterator();
        while (itr.hasNext()) {
            ListenableFuture<Void> f = _taskToWrapper.get(itr.next());
            // Removing through the iterator before cancelling means onTaskComplete's own remove
            // finds nothing left to change in the set being iterated.
            itr.remove();
            f.cancel(true);
        }
    }

    synchronized Set<Runnable> getRunningTasks() {
        return new LinkedHashSet<Runnable>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        // sameThreadExecutor runs the listener on whichever thread completes or cancels the
        // future.
        ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        wrapper.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task);
            }
        }, MoreExecutors.sameThreadExecutor());
        return wrapper;
    }

    private synchronized void runNextTask() {
        if (_isPaused == false) {
            Runnable next = _queue.poll();
            // A slot was just freed or resume saw capacity, so schedule runs this task instead of
            // requeuing it.
            if (next != null)
                schedule(next);
        }
    }

}
