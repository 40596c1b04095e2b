/*
 * Dagger binding that creates PersistenceUtils with its no-argument constructor. It has no
 * dependencies, so attach and getDependencies are not overridden, and the true flag marks the
 * binding as a singleton.
 */
package com.prilano.sport.library.operation;

/**
 * Injected Adapter class for dependency injection
 * 
 */
public final class PersistenceUtils$$InjectAdapter extends dagger.internal.Binding<com.prilano.sport.library.operation.PersistenceUtils> implements javax.inject.Provider<com.prilano.sport.library.operation.PersistenceUtils> {
  public PersistenceUtils$$InjectAdapter() {
    super("com.prilano.sport.library.operation.PersistenceUtils", "members/com.prilano.sport.library.operation.PersistenceUtils", true, com.prilano.sport.library.operation.PersistenceUtils.class);
  }

  @Override
  public com.prilano.sport.library.operation.PersistenceUtils get() {
    return new com.prilano.sport.library.operation.PersistenceUtils();
  }

}
