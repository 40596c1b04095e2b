package com.prilano.sport.foliomodel.parser;

import com.prilano.sport.foliomodel.BindableOverlay;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Container overlays define a layout policy and hold child overlays
 * for portrait and landscape orientation.
 */
class ContainerOverlay extends BindableOverlay {
    /**
     * Layout policy controlling how the contents are displayed
     */
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    /**
     * These flags keep their defaults unless the manifest overrides them.
     */
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    // Time it takes for the container to change state
    public int stateTransitionDuration = 500;
    // Default state for the container overlay
    public String defaultState;

    // Overlays within this container that are active in portrait orientation
    public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
    // Overlays within this container that are active in landscape orientation
    public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
    // Map of state ids and all the overlays that are visible for that state
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    // Events linking overlay to states
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();

    /**
     * Indicates how the container aligns its scroll position.
     */
    enum LayoutPolicy {
        /**
         * No alignment policy.
         */
        NONE("none"),
        /**
         * The container will align to the closest valid layout scroll position when scrolling ends.
         */
        SNAP("snap");

        private String _name;

        /**
         * The string is the exact, case-sensitive token read from the manifest.
         */
        private LayoutPolicy(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * A null or unknown name throws, so a caller wanting NONE for a missing attribute must
         * check for it first.
         */
        public static LayoutPolicy fromString(CharSequence name) {
            if (name != null) {
                for (LayoutPolicy layoutPolicy : LayoutPolicy.values()) {
                    if (layoutPolicy.toString().contentEquals(name)) {
                        return layoutPolicy;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    /**
     * The child lists and state maps are final and created empty, so they can be filled in place
     * but never replaced.
     */
    public ContainerOverlay(String id) {
        super(id);
    }
}
