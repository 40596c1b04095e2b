/*
 * Overlay carrying a final, initially empty list of bindings that callers fill in.
 */
package com.prilano.sport.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {

    public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
    
    public BindableOverlay(String id) {
	super(id);
    }
}
