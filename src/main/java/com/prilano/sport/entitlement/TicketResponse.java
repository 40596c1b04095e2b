/*
 * Holds a parsed ticket and login flag, defaulting to null and false.
 */
package com.prilano.sport.entitlement;

public class TicketResponse {
    public String ticket = null;
    public boolean isLoggedIn = false;
}
