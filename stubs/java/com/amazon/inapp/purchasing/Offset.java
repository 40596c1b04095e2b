package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon In-App Purchasing SDK's Offset: where a purchase-updates request starts.
 */
public class Offset {
    public static final Offset BEGINNING = new Offset();
}
