package com.prilano.sport.entitlement;

/**
 * Error encountered during the parsing process.
 */
public class EntitlementParserException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Only wraps a cause, and the message is taken from the wrapped throwable.
     */
    public EntitlementParserException(Throwable t) {
        super(t);
    }
}
