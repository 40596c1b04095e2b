/*
 * Names the two places a clicked URL opens; OmnitureTracker reports the toString text as eVar27.
 */
package com.prilano.sport.analytics;

/**
 * Where a clicked URL opens; toString gives the reported text.
 */
public enum UrlDestination {
    IN_DEVICE_BROWSER("device browser"),
    IN_WEB_VIEWER("web viewer");

    private final String _name;

    UrlDestination(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
