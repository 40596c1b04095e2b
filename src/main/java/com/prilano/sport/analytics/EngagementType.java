/*
 * Engagement kinds for overlays; toString returns the report label rather than the constant name.
 */
package com.prilano.sport.analytics;

public enum EngagementType {
    USER_INITIATED ("user initiated"),
    AUTO_STARTED ("auto-start"),
    ;
    
    private String _name;

    private EngagementType(String name) {
        _name = name;
    }
    
    public String toString() {
        return _name;
    }
}
