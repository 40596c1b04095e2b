/*
 * Runs tasks by priority on top of the base TaskScheduler by queuing Entry wrappers in a
 * PriorityBlockingQueue, whose head is always the most urgent waiting entry. schedule(task,
 * priority) does one of four things: it updates a running task's priority, requeues a waiting
 * task, starts the task at once when a slot is free and the scheduler is not paused, or queues a
 * new entry. Queued entries come back through schedule(Runnable), which unwraps them. Both maps
 * are read and changed only under the instance lock, and a preempted task is cancelled only after
 * that lock is released.
 */
package com.prilano.sport.utils.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A TaskScheduler whose queue runs the smallest priority first, in scheduling order among equal
 * priorities, and null priorities last. Scheduling a task again changes its priority. With
 * preemption allowed, a task more urgent than the least urgent running one cancels that one.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler {

    public enum PreemptionOptions {
        ALLOWED,
        NOT_ALLOWED
    }

    private final Executor _executor;
    private final PriorityBlockingQueue<Runnable> _queue;
    private final PreemptionOptions _preemption;
    private final Map<Runnable, Entry> _queued = new HashMap<Runnable, Entry>();
    /**
     * Priorities of tasks started through this class; it may still hold finished tasks until the
     * next schedule call prunes them.
     */
    private final Map<Runnable, P> _runningPriorities = new HashMap<Runnable, P>();
    /**
     * Next arrival number. A requeued task keeps its old number, so changing its priority does not
     * put it behind equal-priority tasks scheduled later.
     */
    private long _sequence = 0;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemption) {
        this(executor, new PriorityBlockingQueue<Runnable>(), maxSimultaneousTasks, preemption);
    }

    private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue, int maxSimultaneousTasks,
            PreemptionOptions preemption) {
        super(executor, queue, maxSimultaneousTasks);
        _executor = executor;
        _queue = queue;
        _preemption = preemption;
    }

    /**
     * A task without a priority; also where the base class hands back the queue's head.
     */
    @Override
    public synchronized void schedule(Runnable task) {
        if (task instanceof PrioritizedTaskScheduler.Entry) {
            @SuppressWarnings("unchecked")
            Entry entry = (Entry) task;
            // The entry is leaving the queue to run, so its priority moves from the waiting map to
            // the running one.
            _queued.remove(entry._task);
            _runningPriorities.put(entry._task, entry._priority);
            super.schedule(entry._task);
        } else {
            schedule(task, null);
        }
    }

    public void schedule(Runnable task, P priority) {
        Runnable preempted = null;
        synchronized (this) {
            Set<Runnable> running = getRunningTasks();
            // Drops tasks that have finished, so they are neither updated as running nor chosen
            // for preemption.
            _runningPriorities.keySet().retainAll(running);
            if (running.contains(task)) {
                _runningPriorities.put(task, priority);
                return;
            }
            Entry entry = _queued.remove(task);
            if (entry != null) {
                // PriorityBlockingQueue does not reorder an element in place, so the old entry is
                // removed and a new one is added.
                _queue.remove(entry);
                entry = new Entry(task, priority, entry._sequence);
            } else if (hasCapacityToRun() && isPaused() == false) {
                _runningPriorities.put(task, priority);
                super.schedule(task);
                return;
            } else {
                entry = new Entry(task, priority, _sequence++);
            }
            _queued.put(task, entry);
            _queue.add(entry);

            // Preempts only when every slot is taken; a waiting task given a new priority is
            // requeued here even while a slot is free, and then nothing is cancelled.
            if (_preemption == PreemptionOptions.ALLOWED && isPaused() == false && hasCapacityToRun() == false) {
                for (Map.Entry<Runnable, P> r : _runningPriorities.entrySet()) {
                    // Picks the least urgent of the running tasks that are less urgent than the
                    // new one. For example, running {A:1, B:5, C:null} with a new priority of 3
                    // picks C, since null sorts last.
                    if (compare(priority, r.getValue()) < 0
                            && (preempted == null || compare(r.getValue(), _runningPriorities.get(preempted)) > 0)) {
                        preempted = r.getKey();
                    }
                }
            }
        }
        // Cancelling a future runs its listeners, which may take their owners' locks and schedule
        // again, so the cancel runs apart from the caller and its locks.
        if (preempted != null) {
            final Runnable victim = preempted;
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (victim instanceof Future) {
                        ((Future<?>) victim).cancel(true);
                    }
                    cancel(victim);
                }
            });
        }
    }

    @Override
    public synchronized void cancelAll() {
        _queued.clear();
        super.cancelAll();
    }

    /**
     * Puts null after every value: compare(null, 5) is 1, compare(5, null) is -1, and two nulls
     * are equal.
     */
    private int compare(P a, P b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        return a.compareTo(b);
    }

    private class Entry implements Runnable, Comparable<Entry> {
        final Runnable _task;
        final P _priority;
        final long _sequence;

        Entry(Runnable task, P priority, long sequence) {
            _task = task;
            _priority = priority;
            _sequence = sequence;
        }

        @Override
        public void run() {
            _task.run();
        }

        @Override
        public int compareTo(Entry another) {
            int result = compare(_priority, another._priority);
            // Equal priorities fall back to arrival order, so (2, seq 3) runs before (2, seq 7).
            return result != 0 ? result : Long.compare(_sequence, another._sequence);
        }
    }
}
