/*
 * Tracks which WindowLocations are enabled, as a boolean array indexed by ordinal, plus an
 * optional centre location. The copy methods narrow the set to one side and choose a centre.
 * consumeVerticalSlice and the unconsume methods then reduce the set to one column and compute the
 * view-index range it covers, clipped to the given bounds. The slice methods switch on the centre,
 * so they need it set, since a null centre makes the switch throw NullPointerException.
 */
package com.prilano.sport.folioview.controller;

public class WindowSize
{
    /**
     * Sized from values(), so every constant has a slot.
     */
    private final boolean[] _locations = new boolean[WindowLocation.values().length];
    /**
     * Null until setCenterLocation or a side copy assigns it.
     */
    private WindowLocation _centerLocation;

    public WindowSize()
    {
        // Starts with every cell off rather than at the enum's enabled flags.
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation location)
    {
        _centerLocation = location;
    }

    public WindowLocation getCenterLocation()
    {
        return _centerLocation;
    }

    public void setLocationsToDisabled()
    {
        for (WindowLocation windowLocation : WindowLocation.values())
        {
            _locations[windowLocation.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues()
    {
        for (WindowLocation windowLocation : WindowLocation.values())
        {
            // Every constant is declared enabled, so this turns all nine cells on.
            _locations[windowLocation.ordinal()] = windowLocation.isEnabled();
        }
    }

    public boolean containsEnabledWindowLocation()
    {
        // Returns false when all cells are off.
        boolean containsWindowLocation = false;
        for (boolean enabled : _locations)
        {
            if (enabled)
            {
                containsWindowLocation = true;
                break;
            }
        }
        return containsWindowLocation;
    }

    public boolean containsEnabledRightSideWindowLocation()
    {
        // Only side cells count here; IN_VIEW is ignored.
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()]
                || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation()
    {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()]
                || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    /**
     * Copies flags only and leaves this object's centre unchanged.
     */
    public void copyEnabledWindowLocations(WindowSize source)
    {
        for (WindowLocation location : WindowLocation.values())
        {
            _locations[location.ordinal()] = source.get(location);
        }
    }

    public void copyEnabledRightWindowLocations(WindowSize source)
    {
        // The centre is cleared first so it ends up as the first enabled right cell in enum order,
        // which is NEAR_RIGHT before FAR_RIGHT. A source with only FAR_RIGHT on yields centre
        // FAR_RIGHT, and a source with neither on leaves the centre null and every cell off.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values())
        {
            switch (location)
            {
            case NEAR_RIGHT:
            case FAR_RIGHT:
                boolean setToEnabled = source.get(location);
                if (setToEnabled && _centerLocation == null)
                {
                    _centerLocation = location;
                }
                _locations[location.ordinal()] = setToEnabled;
                break;
            default:
                _locations[location.ordinal()] = false;
                break;
            }
        }
    }

    public void copyEnabledLeftWindowLocations(WindowSize source)
    {
        // Same as the right-side copy, mirrored: NEAR_LEFT wins over FAR_LEFT as centre.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values())
        {
            switch (location)
            {
            case NEAR_LEFT:
            case FAR_LEFT:
                boolean setToEnabled = source.get(location);
                if (setToEnabled && _centerLocation == null)
                {
                    _centerLocation = location;
                }
                _locations[location.ordinal()] = setToEnabled;
                break;
            default:
                _locations[location.ordinal()] = false;
                break;
            }
        }
    }

    /**
     * With a side centre, every other cell is cleared and the centre cell keeps its current flag.
     * With IN_VIEW, the vertical column is forced on whatever it held before. Any vertical centre
     * throws IllegalStateException.
     */
    public void consumeVerticalSlice()
    {
        switch (_centerLocation)
        {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
            int sliceOrdinal = _centerLocation.ordinal();
            for (int i = 0; i < _locations.length; i++)
            {
                if (i != sliceOrdinal)
                {
                    _locations[i] = false;
                }
            }
            break;
        case IN_VIEW:
            // Sets the five vertical-column cells and clears the four side cells.
            for (int i = 0; i < _locations.length; i++)
            {
                WindowLocation location = WindowLocation.values()[i];
                switch (location)
                {
                case IN_VIEW:
                case NEAR_DOWN:
                case NEAR_UP:
                case FAR_DOWN:
                case FAR_UP:
                    _locations[i] = true;
                    break;
                default:
                    _locations[i] = false;
                    break;
                }
            }
            break;
        default:
            throw new IllegalStateException("Unsupported location for vertical slice "
                    + _centerLocation);
        }
    }

    /**
     * outNewViewRange needs at least two slots and receives the first and last view index covered.
     * With a side centre, only that cell is kept, and the range is the old centre index or [-1,
     * -1] if the cell is off. With IN_VIEW, each enabled vertical cell maps to oldCenterViewIndex
     * plus its offset and is switched off if outside [minViewIndex, maxViewIndex]. For example,
     * old 5 with bounds 4..6 keeps IN_VIEW, NEAR_UP and NEAR_DOWN, drops both far cells, and gives
     * [4, 6].
     */
    public void unconsumeAroundVerticalSlice(int[] outNewViewRange, int oldCenterViewIndex,
            int minViewIndex, int maxViewIndex)
    {
        switch (_centerLocation)
        {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
            int sliceOrdinal = _centerLocation.ordinal();
            for (int i = 0; i < _locations.length; i++)
            {
                if (i == sliceOrdinal)
                {
                    if (_locations[i])
                    {
                        outNewViewRange[0] = oldCenterViewIndex;
                        outNewViewRange[1] = oldCenterViewIndex;
                    }
                    else
                    {
                        outNewViewRange[0] = -1;
                        outNewViewRange[1] = -1;
                    }
                }
                else
                {
                    _locations[i] = false;
                }
            }
            break;
        case IN_VIEW:
            // The range is seeded with the old centre even if IN_VIEW itself gets clipped away.
            outNewViewRange[0] = oldCenterViewIndex;
            outNewViewRange[1] = oldCenterViewIndex;
            for (int i = 0; i < _locations.length; i++)
            {
                if (_locations[i])
                {
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location)
                    {
                    case IN_VIEW:
                    case NEAR_DOWN:
                    case NEAR_UP:
                    case FAR_DOWN:
                    case FAR_UP:
                        int viewIndex = oldCenterViewIndex + location.getDistanceFromInView();
                        _locations[i] = _locations[i] && viewIndex >= minViewIndex
                                && viewIndex <= maxViewIndex;
                        if (_locations[i])
                        {
                            // Since start never exceeds end, one index cannot be both below the
                            // start and above the end, so the else is enough.
                            if (viewIndex < outNewViewRange[0])
                            {
                                outNewViewRange[0] = viewIndex;
                            }
                            else if (viewIndex > outNewViewRange[1])
                            {
                                outNewViewRange[1] = viewIndex;
                            }
                        }
                        break;
                    default:
                        _locations[i] = false;
                        break;
                    }
                }
            }
            break;
        default:
            throw new IllegalStateException("Unsupported location for vertical slice "
                    + _centerLocation);
        }
    }

    /**
     * Keeps the horizontal row and clears vertical cells, measuring each cell's offset relative to
     * the centre cell. With centre NEAR_RIGHT and old index 10, IN_VIEW maps to 9, NEAR_RIGHT to
     * 10, FAR_RIGHT to 11, NEAR_LEFT to 8 and FAR_LEFT to 7. Cells outside the bounds are switched
     * off and the rest widen the range. A vertical centre throws IllegalStateException.
     */
    public void unconsumeAroundHorizontalSlice(int[] outNewViewRange, int oldCenterViewIndex,
            int minViewIndex, int maxViewIndex)
    {
        switch (_centerLocation)
        {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
        case IN_VIEW:
            // The range starts at the old index even when no cell survives the clipping.
            outNewViewRange[0] = oldCenterViewIndex;
            outNewViewRange[1] = oldCenterViewIndex;
            for (int i = 0; i < _locations.length; i++)
            {
                if (_locations[i])
                {
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location)
                    {
                    case NEAR_RIGHT:
                    case FAR_RIGHT:
                    case NEAR_LEFT:
                    case FAR_LEFT:
                    case IN_VIEW:
                        // Subtracting the centre's own offset makes the centre cell land on
                        // oldCenterViewIndex.
                        int viewIndex = oldCenterViewIndex + location.getDistanceFromInView()
                                - _centerLocation.getDistanceFromInView();
                        _locations[i] = _locations[i] && viewIndex >= minViewIndex
                                && viewIndex <= maxViewIndex;
                        if (_locations[i])
                        {
                            if (viewIndex < outNewViewRange[0])
                            {
                                outNewViewRange[0] = viewIndex;
                            }
                            else if (viewIndex > outNewViewRange[1])
                            {
                                outNewViewRange[1] = viewIndex;
                            }
                        }
                        break;
                    default:
                        _locations[i] = false;
                        break;
                    }
                }
            }
            break;
        default:
            throw new IllegalStateException("Unsupported location for horizontal slice "
                    + _centerLocation);
        }
    }

    /**
     * Clears each cell enabled in mask, leaves the others, and does not touch the centre.
     */
    public void disableFrom(WindowSize mask)
    {
        for (WindowLocation location : WindowLocation.values())
        {
            if (mask.get(location))
            {
                _locations[location.ordinal()] = false;
            }
        }
    }

    public boolean get(WindowLocation location)
    {
        return _locations[location.ordinal()];
    }
}
