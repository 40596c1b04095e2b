/*
 * Dagger binding that hands out a new SignalingArrayList from the no-argument constructor and
 * injects no members.
 */
package com.prilano.sport.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding with additional accessors for it's parameters and dependencies.
 *
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get returns a fresh list.
    super("com.prilano.sport.signal.collection.SignalingArrayList<E>", "members/com.prilano.sport.signal.collection.SignalingArrayList", false, com.prilano.sport.signal.collection.SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    return new SignalingArrayList();
  }

}
