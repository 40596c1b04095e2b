/*
 * Singleton source of AuthenticationHandlers; each call builds a new handler from the given
 * fragment and sign-in handler plus the one injected LibraryModel.
 */
package com.prilano.sport.auth;

import com.prilano.sport.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates AuthenticationHandlers wired to the injected LibraryModel.
 */

@Singleton
public class AuthenticationHandlerFactory {

    @Inject LibraryModel _libraryModel;
    
    @Inject
    public AuthenticationHandlerFactory() { }

    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authFrag, ISignInHandler signInHandler) {
        // A null fragment makes the handler's constructor throw IllegalArgumentException.
        return new AuthenticationHandler(authFrag, _libraryModel, signInHandler);
    }
}
