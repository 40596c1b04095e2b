package com.prilano.sport.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding for {@code StorageLocationFactory}.
 * <p/>
 * The {@code get} method creates a new instance of {@code StorageLocationFactory}.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {
  public StorageLocationFactory$$InjectAdapter() {
    // Passing true registers the factory as a singleton binding, matching its @Singleton
    // annotation.
    super("com.prilano.sport.utils.StorageLocationFactory", "members/com.prilano.sport.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }



  @Override
  public StorageLocationFactory get() {
    // The factory has no injected members, so plain construction is enough.
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
