/*
 * Dagger's linker drives this binding for the settings fragment. attach looks up the bindings for
 * the three injected types, and getDependencies reports them as members-injection dependencies.
 * injectMembers then copies each binding's value into the matching field, and get builds a fresh
 * fragment and fills it the same way.
 */
package com.prilano.sport.library.settings;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public SettingsFragment$$InjectAdapter() {
    // The two keys are the provide key and the members key, and false marks the binding as not a
    // singleton, so each get call builds a new fragment.
    super("com.prilano.sport.library.settings.SettingsFragment", "members/com.prilano.sport.library.settings.SettingsFragment", false, SettingsFragment.class);
  }
  @Override public void attach(Linker linker) {
    // Bindings are requested by fully qualified type name, and the casts are unchecked because the
    // linker hands back an untyped binding.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", SettingsFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.prilano.sport.utils.StorageUtils", SettingsFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.prilano.sport.utils.FileUtils", SettingsFragment.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into getBindings, because the fragment's
    // constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }
  @Override public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(SettingsFragment object) {
    // attach must have run first, or these binding fields are still null.
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
