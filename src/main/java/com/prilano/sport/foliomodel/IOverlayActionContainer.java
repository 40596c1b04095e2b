package com.prilano.sport.foliomodel;

/**
 * Marker interface for types that hold overlay actions, such as
 * OverlayActionGroup and OnEventOverlayBinding.
 */
public interface IOverlayActionContainer {
}
