/*
 * Dagger binding that both constructs a FolioOpenController and fills its SettingsService field.
 * The linker calls attach first to resolve the settings binding. get then builds the controller
 * with its no-argument constructor and injects it, so a returned instance always has its
 * dependency set.
 */
package com.prilano.sport.library;

import com.prilano.sport.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioOpenController>} implementation which satisfies
 * dependencies of instances by using Dagger to perform injections.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements Provider<FolioOpenController>, MembersInjector<FolioOpenController> {
  private Binding<com.prilano.sport.configuration.SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    // Registered under both the provide key and the members key. The true flag marks the binding a
    // singleton, matching the class annotation.
    super("com.prilano.sport.library.FolioOpenController", "members/com.prilano.sport.library.FolioOpenController", true, FolioOpenController.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<com.prilano.sport.configuration.SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the member binding is listed; construction takes no arguments, so the first set stays
    // empty.
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get() {
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioOpenController object) {
    object._settingsService = _settingsService.get();
  }

}
