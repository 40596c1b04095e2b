/*
 * Bindable overlay that shows one of several named states, each holding its own portrait and
 * landscape child overlays. States are kept in a map keyed by id, and each State keeps a reference
 * back to its owning overlay.
 */
package com.prilano.sport.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay {

    public enum SwipeBehavior {
        NONE,
        VERTICAL, VERTICAL_REVERSE, 
        HORIZONTAL, HORIZONTAL_REVERSE
    }
    
    /**
     * A state's id and parent are fixed at construction; its two child lists start empty and are
     * filled afterwards.
     */
    public static class State {
        
        public final String id;
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;
        public final MultiStateOverlay parent;
        
        public State(String id, MultiStateOverlay parent) {
            this.id = id;
            this.parent = parent;
            
            this.portraitChildren = new ArrayList<Overlay>();
            this.landscapeChildren = new ArrayList<Overlay>();
        }
        
        @Override
        public String toString() {
            return this.id;
        }
    }

    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
    
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    
    /**
     * Iteration follows insertion order, so states come out in the order they were added;
     * defaultState is set separately and starts null.
     */
    public final Map<String, State> states = new LinkedHashMap<String, State>();
    public State defaultState;
    public int stateTransitionDuration = 500;

    public MultiStateOverlay(String id) {
	super(id);
    }
}
