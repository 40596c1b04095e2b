/*
 * Entitlement failure raised while retrieving entitlements; its three constructors only forward to
 * EntitlementException, so it inherits the mapping that gives user text only for
 * INVALID_CREDENTIALS.
 */
package com.prilano.sport.entitlement.exceptions;

import com.prilano.sport.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException {

    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, Throwable cause) {

        super(errorCode, message, cause);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String errorMessage) {

        super(errorCode, errorMessage);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String errorMessage, boolean logException) {

        super(errorCode, errorMessage, logException);
    }
}
