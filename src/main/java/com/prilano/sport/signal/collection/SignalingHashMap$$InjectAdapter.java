/*
 * Dagger binding that hands out a new SignalingHashMap from the no-argument constructor and
 * injects no members.
 */
package com.prilano.sport.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding with additional accessors for it's parameters and dependencies.
 *
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get returns a fresh map.
    super("com.prilano.sport.signal.collection.SignalingHashMap<K, V>", "members/com.prilano.sport.signal.collection.SignalingHashMap", false, com.prilano.sport.signal.collection.SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    return new SignalingHashMap();
  }

}
