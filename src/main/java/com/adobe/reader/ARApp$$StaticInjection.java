/*
 * Puts dependency-injected values into ARApp's static fields. attach looks up the DeviceUtils and
 * BitmapPool bindings by their type keys, and inject then reads each binding and assigns it, so
 * attach must run before inject.
 */
package com.adobe.reader;

import com.prilano.sport.image.BitmapPool;
import com.prilano.sport.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;
  private Binding<DeviceUtils> _deviceUtils;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.prilano.sport.image.BitmapPool", ARApp.class);
  }

  @Override public void inject() {
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
