/*
 * Fills SignalingHashMap's static signal factory. attach asks the linker for the SignalFactory
 * binding, and inject later copies that binding's instance into the static field.
 */
package com.prilano.sport.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {
  private Binding<com.prilano.sport.signal.SignalFactory> _signalFactory;
  
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<com.prilano.sport.signal.SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", com.prilano.sport.signal.collection.SignalingHashMap.class);
  }

  @Override
  public void inject() {
    // Must run before any SignalingHashMap is constructed, because its constructor reads this
    // field.
    com.prilano.sport.signal.collection.SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
