/*
 * Names the nine cells of a window around the focused article, one centre plus near and far cells
 * in each direction. Each carries a lifecycle state, a signed index offset and a sub-priority.
 * Because enum constants exist once per process, the mutable lifecycle state is shared by every
 * user until reset restores the initial value.
 */
package com.prilano.sport.folioview.controller;

import com.prilano.sport.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Enumeration for 9 relative nearby locations from the centrally defined article.
 */
public enum WindowLocation
{
    /**
     * Offsets are positive for right and down and negative for left and up; near cells are one
     * step away and far cells two. Sub-priorities run 0 for right, 1 for down, 2 for left and 3
     * for up.
     */
    IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(LifecycleState.FAR, -2, 2, true),
    FAR_UP(LifecycleState.FAR, -2, 3, true);

    private final LifecycleState _initialState;
    /**
     * WindowSize adds this offset to a centre view index, so NEAR_UP at centre 5 maps to 4.
     */
    private final int _distanceFromCenter;
    /**
     * Only non-final field, so setLifecycleState changes are seen by all code holding this
     * constant.
     */
    private LifecycleState _state;
    private final int _subPriorityWithinWindow;
    private final boolean _enabled;

    private WindowLocation(LifecycleState initialState, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled)
    {
        _initialState = initialState;
        _state = _initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public LifecycleState getLifecycleState()
    {
        return _state;
    }

    public void setLifecycleState(LifecycleState lifecycleState)
    {
        _state = lifecycleState;
    }

    public int getDistanceFromInView()
    {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow()
    {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void reset()
    {
        _state = _initialState;
    }
}
