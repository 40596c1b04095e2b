/*
 * Tells a development viewer from a distribution one; OmnitureTracker reports it as eVar8.
 */
package com.prilano.sport.analytics;

/**
 * toString gives the reported text.
 */
public enum ViewerType {
    DEVELOPMENT("development"),
    DISTRIBUTION("distribution");

    private final String _name;

    ViewerType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
