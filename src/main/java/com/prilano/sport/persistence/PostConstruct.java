package com.prilano.sport.persistence;

/**
 * Post construct hook for objects. Once the object is passed through the
 * dependency injection, this will be invoked to set other assets. 
 */
public interface PostConstruct { 
    /** Called after the injection */ 
    void postConstruct(); 
    /**
     * Checked by ModelObjectCache.put; false skips both injection and postConstruct.
     */
    boolean shouldPostConstruct(); 
}
