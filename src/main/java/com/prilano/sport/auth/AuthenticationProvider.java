/*
 * Contract for a sign-in backend: query state, authenticate with id, credentials and device id,
 * watch changes, log out.
 */
package com.prilano.sport.auth;

import com.prilano.sport.signal.Signal;

public interface AuthenticationProvider {
    boolean isAuthenticated();
    
    boolean authenticate(String id, String credentials, String deviceId) throws Exception;
    
    Signal<Boolean> getAuthenticationChangedSignal();

    void logout();
}
