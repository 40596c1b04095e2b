/*
 * Dagger binding that builds the single FolioPreviewProvider instance. attach looks up the three
 * constructor dependencies in the linker by key, getDependencies reports them so the graph can be
 * linked, and get calls the constructor with each binding's current instance. attach must run
 * before get, or the binding fields are still null.
 */
package com.prilano.sport.library.preview;

import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs FolioPreviewProvider with its dependencies.
 */
public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The arguments give the provide key, the members key, true for a singleton binding, and the
    // class that requires it.
    super("com.prilano.sport.library.preview.FolioPreviewProvider", "members/com.prilano.sport.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified class name, which must match the key under which that type's
    // binding is registered.
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.prilano.sport.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  @Override
  public FolioPreviewProvider get() {
    FolioPreviewProvider result = new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
    return result;
  }
}
