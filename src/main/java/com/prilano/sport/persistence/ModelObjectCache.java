package com.prilano.sport.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/** 
 * This class wraps the default {@link ReferenceObjectCache} and executes a post construct on all freshly retrieved
 *  Objects. 
 */ 
@Singleton 
public class ModelObjectCache extends ReferenceObjectCache { 
    
    @Inject
    public ModelObjectCache() {
        // True selects weak references, so cached objects can be collected once nothing else holds
        // them.
        super(true);
    }
    
    @Inject 
    ObjectGraph applicationGraph; 

    @Override 
    public <T, ID> void put(Class<T> clazz, ID id, T data) { 
        // Identity check: re-putting the same instance does nothing, but a different instance with
        // the same id is cached and may be post-constructed again.
        if (get(clazz, id) != data) { 
            // As ORMLite also triggers a put, when an Object is retrieved, 
            // the injection and post construct will also be invoked on retrieval. 
            super.put(clazz, id, data); 

            // Don't invoke on updates. 
            if (data instanceof PostConstruct &&  
                    ((PostConstruct)data).shouldPostConstruct()) { 
                // applicationGraph must be injected before the first put, or this throws
                // NullPointerException.
                applicationGraph.inject(data); 
                ((PostConstruct) data).postConstruct(); 
            } 
        } 
    }

    /**
     * Put an object in the cache without calling post construct. This should NEVER be used!!!!
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        super.put(clazz, id, data); 
    }
}
