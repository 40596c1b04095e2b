/*
 * Checked exception that wraps the cause of a failed sign-in response parse.
 */
package com.prilano.sport.entitlement;

public class DirectEntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public DirectEntitlementParserException(Throwable t) {
        super(t);
    }
}
