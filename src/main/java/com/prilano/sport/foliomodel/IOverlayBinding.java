package com.prilano.sport.foliomodel;

/*
 * Marker interface used to tag applicable overlay bindings
 */
public interface IOverlayBinding {
    
}
