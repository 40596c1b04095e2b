/*
 * Holds one integrator's id and auth token, both null if absent.
 */
package com.prilano.sport.entitlement;

public class IntegratorDetails {
    public String id = null;
    public String authToken = null;
}
