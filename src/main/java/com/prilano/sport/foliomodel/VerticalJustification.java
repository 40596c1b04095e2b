package com.prilano.sport.foliomodel;

/**
 * Vertical positioning of an item within a container.
 */
public enum VerticalJustification {
    /**
     * Align child elements to the top of parent container.
     */
    TOP("top"),
    /**
     * Align child elements to the bottom of parent container.
     */
    BOTTOM("bottom"),
    /**
     * Center align child elements in parent container.
     */
    CENTER("center");

    private String _name;

    private VerticalJustification(String name) {
        _name = name;
    }

    /**
     * @return Enum value for use in article manifests.
     */
    @Override
    public String toString() {
        return _name;
    }

    /**
     * Used for parsing out a vertical justification from the article manifest.
     *
     * @param name Vertical justification as defined in the article manifest
     * @return Vertical justification enum value
     * @throws IllegalArgumentException if name doesn't match any of the enum values defined above
     */
    public static VerticalJustification fromString(CharSequence name) {
        // A null name falls through to the same exception as an unknown one, so callers see one
        // failure type for both.
        if (name != null) {
            for (VerticalJustification justification : VerticalJustification.values()) {
                // contentEquals allows any CharSequence, such as a parser buffer, without
                // converting it to a String first. The match is case-sensitive.
                if (justification.toString().contentEquals(name)) {
                    return justification;
                }
            }
        }
        throw new IllegalArgumentException("Unknown justification value");
    }
}
