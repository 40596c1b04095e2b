/*
 * Dagger singleton binding that builds AssetUtils with the Context obtained from the linker.
 * attach must resolve the Context binding before get, and getDependencies reports it as a
 * constructor dependency.
 */
package com.prilano.sport.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with additional accessors for it's parameters and dependencies.
 *
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<android.content.Context> context;

  public AssetUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so one AssetUtils wraps the injected
    // context.
    super("com.prilano.sport.utils.AssetUtils", "members/com.prilano.sport.utils.AssetUtils", true, com.prilano.sport.utils.AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<android.content.Context>) linker.requestBinding("android.content.Context", com.prilano.sport.utils.AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    return new AssetUtils(context.get());
  }

}
