package com.prilano.sport.entitlement;

/**
 * Result of parsing response from direct entitlement server.
 */
public class DirectEntitlementResponse {
    /**
     * -1 means no HTTP status was recorded, for example when no request was made.
     */
    public int httpResponseCode = -1;
    public String token = null;
    public String errorCode = null;
}
