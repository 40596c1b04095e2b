/*
 * Contract for signing in with a login and password, returning a SignIn.
 */
package com.prilano.sport.auth;

import com.prilano.sport.library.operation.SignIn;

public interface ISignInHandler
{
	SignIn signIn(String login, String password);
}
