package com.prilano.sport.persistence;

/** 
 * Marker interface for classes which are allowed to be persisted. 
 */ 
public interface Persistable { 

}
