/*
 * Signals failures in the entitlement component and passes every constructor's arguments unchanged
 * to ViewerException. It maps the error code to text shown to users, but only INVALID_CREDENTIALS
 * gets a message; every other code yields null, so subclasses can cover their own codes and fall
 * back here.
 */
package com.prilano.sport.entitlement.exceptions;

import com.prilano.sport.MainApplication;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;

/**
 * Exception class for failures in the Entitlement component
 *
 */
public class EntitlementException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode,
	    String developerFacingErrorMessage, Throwable cause,
	    boolean writeToLog) {
	super(errorCode, developerFacingErrorMessage, cause, writeToLog);
    }

    public EntitlementException(ViewerExceptionCode errorCode,
	    String developerFacingErrorMessage, Throwable cause) {
	super(errorCode, developerFacingErrorMessage, cause);
    }

    public EntitlementException(ViewerExceptionCode errorCode,
	    String errorMessage, boolean logException) {
	super(errorCode, errorMessage, logException);
    }

    public EntitlementException(ViewerExceptionCode errorCode,
	    String developerFacingErrorMessage) {
	super(errorCode, developerFacingErrorMessage);
    }

    /**
     * Callers must handle a null result, since codes without user text return null.
     */
    @Override
    public String getUserFacingErrorMessage() {

	String userFacingErrorMessage;

	// The error code must be non-null here, because switching on a null enum throws
	// NullPointerException.
	switch (this.getErrorCode()) {

	case INVALID_CREDENTIALS:
	    userFacingErrorMessage = MainApplication
		    .getResourceString(2131296335);
	    break;
	default:
	    userFacingErrorMessage = null;
	    break;
	}

	return userFacingErrorMessage;
    }
}
