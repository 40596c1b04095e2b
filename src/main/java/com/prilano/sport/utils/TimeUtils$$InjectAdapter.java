/*
 * Dagger singleton binding for TimeUtils. It has no dependencies, so get just calls the
 * no-argument constructor.
 */
package com.prilano.sport.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {
  public TimeUtils$$InjectAdapter() {
    super("com.prilano.sport.utils.TimeUtils", "members/com.prilano.sport.utils.TimeUtils", true, TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    return new TimeUtils();
  }
}
