/*
 * Dagger static injection that sets BitmapFactory's static _deviceUtils field. attach must resolve
 * the DeviceUtils binding before inject copies its value into the static field.
 */
package com.prilano.sport.image;

import com.prilano.sport.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {

  private Binding<DeviceUtils> _deviceUtils;

  /**
 * Construct
 */
public BitmapFactory$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override public void inject() {
     BitmapFactory._deviceUtils = _deviceUtils.get(); 
  }
}
