package com.prilano.sport.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FolioViewGestureDetector}s that is also a {@link Provider}.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector> implements Provider<FolioViewGestureDetector> {
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The final true means the binding is a singleton, matching the @Singleton on the class.
    super("com.prilano.sport.folioview.gesture.FolioViewGestureDetector", "members/com.prilano.sport.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  /**
   * Requests the bindings for the constructor arguments.
   */
  @Override public void attach(Linker linker) {
    // Bindings are looked up by key string, so these keys must match the fully qualified type
    // names the module provides.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.prilano.sport.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  /**
   * Contribute any necessary injectable types.
   */
  @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> annotationTypes) {
    // Both constructor bindings are reported so the linker can check them before get() runs.
    bindings.add(context);
    bindings.add(listener);
  }

  /**
   * Returns a new instance built from the bound dependencies.
   */
  @Override public FolioViewGestureDetector get() {
    // Called once, since the binding is a singleton; both dependencies are fetched each time it
    // runs.
    return new FolioViewGestureDetector(context.get(), listener.get());
  }

}
