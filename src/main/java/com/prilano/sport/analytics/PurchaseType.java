/*
 * Ties each ownership kind to an analytics label and to the entitlement string the folio model
 * stores, with lookups from either text and the rule for the type a download starts under.
 */
package com.prilano.sport.analytics;

import com.prilano.sport.model.Folio;

/**
 * How a folio is owned. toString gives the analytics label (the category of the products string);
 * the viewer notation is the entitlement type the model stores ("free", "receipt", ...).
 */
public enum PurchaseType {
    FREE("Free", "free"),
    SINGLE("Single", "receipt"),
    SUBSCRIPTION("Subscription", "subscription"),
    INTEGRATOR("Integrator", "integrator"),
    PROMOTION("Promotion", "promotion"),
    UNKNOWN("Unknown", "unknown");

    private final String _label;
    private final String _viewerNotation;

    PurchaseType(String label, String viewerNotation) {
        _label = label;
        _viewerNotation = viewerNotation;
    }

    @Override
    public String toString() {
        return _label;
    }

    public String getViewerPurchaseTypeNotation() {
        return _viewerNotation;
    }

    /**
     * Maps a stored entitlement type to its purchase type. An unsynced receipt is still a single
     * purchase; null or an unknown notation gives null.
     */
    public static PurchaseType getPurchaseType(String viewerNotation) {
        // Checked first because "UNSYNCED" matches no notation; the loop itself is case-sensitive,
        // so "receipt" gives SINGLE but "Receipt" gives null.
        if ("UNSYNCED".equals(viewerNotation)) {
            return SINGLE;
        }
        for (PurchaseType type : values()) {
            // equals is called on the constant's notation, so a null argument returns null instead
            // of throwing.
            if (type._viewerNotation.equals(viewerNotation)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches an analytics label or a viewer notation, ignoring case. Null or unknown text gives null.
     */
    public static PurchaseType fromString(String text) {
        for (PurchaseType type : values()) {
            // Either text matches, so "single" and "RECEIPT" both give SINGLE; equalsIgnoreCase
            // with null is false, so null gives null.
            if (type._label.equalsIgnoreCase(text) || type._viewerNotation.equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The entitlement a download starts under: free folios are FREE, others follow the folio's
     * entitlement type, and UNKNOWN when it has none the viewer knows.
     */
    public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
        // A free folio is FREE whatever entitlement type it has stored.
        if (folio.isFree()) {
            return FREE;
        }
        PurchaseType type = getPurchaseType(folio.getEntitlementType());
        return type != null ? type : UNKNOWN;
    }
}
