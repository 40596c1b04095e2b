/*
 * Dagger binding that constructs a PreviewCachingStrategyFactory and injects its
 * FolioPreviewProvider field. attach resolves the provider binding, and getDependencies reports it
 * as a member dependency. get builds the factory with its no-argument constructor and then injects
 * it, so the factory handed out always has its provider set.
 */
package com.prilano.sport.library;

import com.prilano.sport.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PreviewCachingStrategyFactory>} implementation which satisfies
 * dependencies of instances by using Dagger to perform injections.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory> {
  private Binding<com.prilano.sport.library.preview.FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // Both keys are given, and the true flag marks the binding a singleton, matching the class
    // annotation, so one factory is shared.
    super("com.prilano.sport.library.PreviewCachingStrategyFactory", "members/com.prilano.sport.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<com.prilano.sport.library.preview.FolioPreviewProvider>) linker.requestBinding("com.prilano.sport.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The first set stays empty because the constructor takes no arguments.
    injectMembersBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get() {
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }

}
