package com.prilano.sport.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the AuthProgressDialogs shown while a sign-in is running.
 */
@Singleton
public class AuthProgressDialogFactory {

    @Inject 
    public AuthProgressDialogFactory() { 

    }

    /**
     * Returns a new dialog on every call. The caller must call setAuthFragment before showing it.
     */
    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }

}
