/*
 * Fills SignalingArrayList's static signal factory. attach asks the linker for the SignalFactory
 * binding, and inject later copies that binding's instance into the static field.
 */
package com.prilano.sport.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection extends StaticInjection {
  private Binding<com.prilano.sport.signal.SignalFactory> _signalFactory;
  
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<com.prilano.sport.signal.SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", com.prilano.sport.signal.collection.SignalingArrayList.class);
  }

  @Override
  public void inject() {
    // Must run before any SignalingArrayList is constructed, because its constructor reads this
    // field.
    com.prilano.sport.signal.collection.SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
