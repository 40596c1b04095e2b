/*
 * Dagger binding that supplies AuthProgressDialogFactory by calling its no-argument constructor;
 * there are no members to inject.
 */
package com.prilano.sport.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
    implements Provider<AuthProgressDialogFactory>{
  public AuthProgressDialogFactory$$InjectAdapter() {
    // The true flag registers this as a singleton binding, matching the class's @Singleton
    // annotation.
    super("com.prilano.sport.auth.AuthProgressDialogFactory", "members/com.prilano.sport.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override public AuthProgressDialogFactory get() {
    return new AuthProgressDialogFactory();
  }

}
