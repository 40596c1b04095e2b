/*
 * Orders preview loads first by reason, in enum declaration order, and then by a counter shared by
 * the whole process, so within one reason an earlier-made priority compares lower. A generator
 * stamps its fixed reason onto the next counter value.
 */
package com.prilano.sport.library.preview;

import java.util.concurrent.atomic.AtomicLong;

public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {
    /**
     * This counter is shared by all generators. Because of incrementAndGet, the first value is 1
     * and each value is unique, even across threads.
     */
    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);

    private final LoadReason _reason;
    private final Long _tiebreaker;

    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            this._reason = reason;
        }

        public synchronized PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(_reason, PreviewLoadPriority.getLowestPriorityTiebreaker());
        }
    }

    /**
     * Declaration order is comparison order: IN_VIEW sorts before MEMORY_PRE_CACHE, which sorts
     * before DISK_PRE_CACHE.
     */
    public static enum LoadReason {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
        this._reason = reason;
        this._tiebreaker = tiebreaker;
    }

    private static Long getLowestPriorityTiebreaker() {
        return _lowestPriorityTieBreaker.incrementAndGet();
    }



    @Override
    public int compareTo(PreviewLoadPriority another) {
        if(another == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }

        // Example: (IN_VIEW, 5) against (DISK_PRE_CACHE, 2) is negative because the reason decides
        // first. (IN_VIEW, 5) against (IN_VIEW, 7) is negative through the tiebreaker.
        int result = _reason.compareTo(another._reason);
        if(result == 0) {
            result = _tiebreaker.compareTo(another._tiebreaker);
        }

        return result;
    }

    public String toString() {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

}
