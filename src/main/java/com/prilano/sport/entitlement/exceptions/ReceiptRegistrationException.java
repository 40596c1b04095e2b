/*
 * Entitlement failure raised during receipt registration, adding user-facing messages for two more
 * error codes on top of the parent's mapping.
 */
package com.prilano.sport.entitlement.exceptions;

import com.prilano.sport.MainApplication;
import com.prilano.sport.ViewerExceptionCode;

/**
 * Exception class for failures during entitlement receipt registration.
 */
public class ReceiptRegistrationException extends EntitlementException {
	private static final long serialVersionUID = 1L;

	public ReceiptRegistrationException(ViewerExceptionCode errorCode,
			String developerFacingErrorMessage) {
	    super(errorCode, developerFacingErrorMessage);
	}

	public ReceiptRegistrationException(ViewerExceptionCode errorCode,
			String errorMessage, boolean logException) {
	    super(errorCode, errorMessage, logException);
	}

	@Override
	public String getUserFacingErrorMessage() {

		String userFacingErrorMessage;

		// PUBLICATION_CONFIGURATION and INVALID_PURCHASE each read a string resource by id, while
		// any other code, such as INVALID_CREDENTIALS, goes to EntitlementException, which returns
		// null for codes it does not know.
		switch (this.getErrorCode()) {

		case PUBLICATION_CONFIGURATION:
			userFacingErrorMessage = MainApplication
					.getResourceString(2131296360);
			break;

		case INVALID_PURCHASE:
			userFacingErrorMessage = MainApplication
					.getResourceString(2131296357);
			break;

		default:
			userFacingErrorMessage = super.getUserFacingErrorMessage();
			break;
		}

		return userFacingErrorMessage;
	}
}
