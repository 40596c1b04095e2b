package com.prilano.sport.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Provides convenient iteration over a list.
 * 
 * Sample Usage:
 * 
 * List<Object> list;
 * DpsIterator<Object> iterator = new DpsIterator<Object>(list, 4, TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
 * while (iterator.hasNext()) {
 * 	doSomethingWithObject(iterator.next());
 * }
 * 
 * @param <T> generic type
 */
public class DpsIterator<T> implements Iterator<T> {

    /**
     * Both orders walk outward from the starting range; they differ only in which side comes
     * first.
     */
    public static enum TraversalType {
        OUTWARD_HIGH_INDEX_FIRST,
        OUTWARD_LOW_INDEX_FIRST
    }

    // Member data
    
    private final int _firstInitialIndex; // the first index to include in the iteration

    private final int _lastInitialIndex; // the last index to include in the iteration

    private final List<T> _list; // the list that we iterate over

    private final TraversalType _traversalType; // used to define the traversal ordering

    private final boolean _wrapsAround; // if we move off the end of the list, should we wrap back to the other side?

    /**
     * Any value outside [0, size) means the iteration is finished.
     */
    private int _currentIndex = 0; // the index of the next list item to be returned

    private int _backwardCounter = 0; // used to keep track of the current index when moving in the backward direction

    private int _forwardCounter = 0; // used to keep track of the current index when moving in the forward direction

    /**
     * Counts calls to getNextIndex(); its parity picks the side for the next step.
     */
    private int _numIterations = 0; // the number of outward steps taken over the list

    /**
     * Private constructor.
     */
    private DpsIterator(final List<T> list,
                        final int firstInitialIndex,
                        final int lastInitialIndex,
                        final TraversalType traversalType,
                        final boolean wrapsAround) {

        // Validate the input
        if (list == null) {

            throw new IllegalArgumentException("List must not be null");
        }
        // An empty list skips the range checks, so any indices are accepted and hasNext() is false
        // from the start.
        if (list.isEmpty() == false) {

            if (firstInitialIndex < 0 || firstInitialIndex >= list.size()) {

                throw new IllegalArgumentException("First index " + firstInitialIndex
                                                   + " is not contained within the list size "
                                                   + list.size());
            }
            if (lastInitialIndex < 0 || lastInitialIndex >= list.size()) {

                throw new IllegalArgumentException("Last index " + lastInitialIndex
                                                   + " is not contained within the list size "
                                                   + list.size());
            }
            // With first 2 and last 4, items 2, 3 and 4 are returned in order before the outward
            // walk begins.
            if (lastInitialIndex < firstInitialIndex) {

                throw new IllegalArgumentException("Last index " + lastInitialIndex
                                                   + " must be greater than or equal to first index "
                                                   + firstInitialIndex);
            }
        }

        // Initialize the member data
        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;

        _list = list;

        // The first index to return is the one that was passed in.  The backward counter starts at the first
        // index and the forward counter at the last index; getNextIndex() steps them outward from there.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;

        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    /**
     * Convenience constructor which simply passes in the same value for first and last initial index, so the
     * iteration starts at that single index and then moves outward.
     * 
     * @param list             List of items to iterator over
     * @param initialIndex     the index to start from
     * @param traversalType    used to determine how we traverse the list
     * @param wrapsAround      if we move off the end of the list, should we wrap back around to the other side?
     */
    public DpsIterator(final List<T> list,
                       final int initialIndex,
                       final TraversalType traversalType,
                       final boolean wrapsAround) {

        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    // Public Interface

    @Override
    public boolean hasNext() {

        // Calling next() while this is false hands an out-of-range index to List.get.
        return _currentIndex >= 0 && _currentIndex < _list.size();
    }

    @Override
    public T next() {

        final T item = _list.get(_currentIndex);

        // Example: size 8, first 2, last 4, OUTWARD_HIGH_INDEX_FIRST, no wrap gives 2, 3, 4, 5, 1,
        // 6, 0, 7.
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {

            // If still iterating over the originally passed in indices, increment the current index
            _currentIndex++;
        } else {

            // Otherwise, get the next index out of the list based on the traversal type
            switch (_traversalType) {
                case OUTWARD_HIGH_INDEX_FIRST:
                case OUTWARD_LOW_INDEX_FIRST:
                    // Stop once the number of outward steps reaches the number of indices outside the initial
                    // range; any further steps would only revisit indices relative to the initial position.
                    _currentIndex = _numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)
                                    ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return item;
    }

    /**
     * Figures out the index of the next list item to be returned responsible for figuring out not only the actual math
     * to do the index calculation, but also for incrementing the numIterations and (if necessary) handling list wrap around.
     * 
     * Internal counters are also incremented here.
     * 
     * @return the index of the next list item
     */
    private int getNextIndex() {

        int nextIndex;

        switch (_traversalType) {
            case OUTWARD_LOW_INDEX_FIRST:
                // Return indices with lowest index first.
                // This means that the counters produce the following sequence: curPage=2: [1, 3, 0, 4, -1, 5, -2, ...], etc.
                if (_numIterations++ % 2 == 0) {
                    nextIndex = --_backwardCounter; // if numIterations is even, decrement and use the backwardCounter
                } else {
                    nextIndex = ++_forwardCounter; // if numIterations is odd, increment and use the forwardCounter
                }
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                // Return indices with highest index first.
                // This means that the counters produce the following sequence: curPage=2: [3, 1, 4, 0, 5, -1, 6, -2, ...], etc.
                if (_numIterations++ % 2 == 0) {
                    nextIndex = ++_forwardCounter; // if numIterations is even, increment and use the forwardCounter
                } else {
                    nextIndex = --_backwardCounter; // if numIterations is odd, decrement and use the backwardCounter
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        // The redirected index is not checked again. When the other side is also used up, it is
        // out of range and hasNext() turns false; this is how a walk without wrap-around ends.
        if (nextIndex < 0) {
            // If on the low side off the end of the list, then either wrap back to the end of the list, or otherwise
            // keep moving in the other direction
            if (_wrapsAround) {
                // With size 6, -1 becomes 5.
                nextIndex += _list.size();
            } else {
                // If we are at the low side of the list and do not allow wrap around, then go in the forward direction
                nextIndex = ++_forwardCounter;
            }
        } else if (nextIndex >= _list.size()) {
            // If on the high side off the end of the list, then either wrap to the front of the list, or otherwise
            // keep moving in the other direction
            if (_wrapsAround) {
                // With size 6, 6 becomes 0.
                nextIndex = nextIndex % _list.size();
            } else {
                // If we are at the high side of the list and do not allow wrap around, then go in the backward direction
                nextIndex = --_backwardCounter;
            }
        }

        return nextIndex;
    }

    /**
     * Remove is not implemented.
     */
    @Override
    public void remove() {

        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * Provides access to the index that will be returned the next time next() is called.
     */
    public int getIndexOfNextItem() {

        // Returns -1 once finished, even though _currentIndex may hold another out-of-range value
        // such as 8 or -2.
        return hasNext() ? _currentIndex : -1;
    }

}
