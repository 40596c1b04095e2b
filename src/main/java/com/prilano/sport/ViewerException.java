/*
 * The base for the viewer's checked exceptions. Each instance carries a ViewerExceptionCode, which
 * is appended to the message, and a temporary flag that stays false unless a constructor sets it.
 * getUserFacingErrorMessage returns null here.
 */
package com.prilano.sport;

public abstract class ViewerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ViewerExceptionCode _errorCode;

    public boolean temporary = false;

    public ViewerException(final ViewerExceptionCode errorCode, final String string) {

        // Example: NOT_FOUND with the text "Missing" gives "Missing (Code NOT_FOUND)", because
        // concatenation uses the enum's name, not its number.
        super(string + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    public ViewerException(final ViewerExceptionCode errorCode, final String string, final Throwable cause) {
        super(string + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    public ViewerException(final ViewerExceptionCode errCode, final String string, final Throwable cause, final boolean temporary) {
        super(string + " (Code " + errCode + ")", cause);
        _errorCode = errCode;
        this.temporary = temporary;
    }
    
    public ViewerException(final ViewerExceptionCode errCode, final String string, final boolean temporary) {

        super(string + " (Code " + errCode + ")");
        _errorCode = errCode;
        this.temporary = temporary;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    public String getUserFacingErrorMessage() {
        return null;
    }
}
