/*
 * Binding that sets one attribute to one of two values depending on whether another attribute
 * matches a value.
 */
package com.prilano.sport.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding {
    
    public String target;
    public String attributeToMatch;
    public String valueToMatch;

    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
