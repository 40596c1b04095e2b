/*
 * Holds a parsed entitlements reply: ticket state plus entitlement and integrator lists.
 */
package com.prilano.sport.entitlement;

import java.util.List;

public class EntitlementsResponse {
    public TicketResponse ticketResponse = null;
    public List<Entitlement> entitlements = null;
    public List<IntegratorDetails> integrators= null;
}
