/*
 * Adapts StorageSelectorFragment to the dependency-injection graph by resolving four bindings and
 * copying their values into the fragment's injected fields. The linker must call attach first so
 * the bindings are set, getDependencies then reports them as member-injection dependencies, and
 * get or injectMembers reads them.
 */
package com.prilano.sport.library.settings;

import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.PreferencesService;
import com.prilano.sport.utils.StorageUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // Passes the provide key, the members key, false for the singleton flag (a new fragment on
    // each get) and the class that requires the bindings.
    super("com.prilano.sport.library.settings.StorageSelectorFragment", "members/com.prilano.sport.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  @Override public void attach(Linker linker) {
    // Each binding is looked up by the fully qualified type name used as its key. These fields
    // stay null until this runs, so get and injectMembers depend on it.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>)linker.requestBinding("com.prilano.sport.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.prilano.sport.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.prilano.sport.utils.PreferencesService", StorageSelectorFragment.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the member-injection set and none into getBindings, because the fragment is
    // built with its no-argument constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override public StorageSelectorFragment get() {
    StorageSelectorFragment result = new StorageSelectorFragment();
    // The instance is built first and then filled, so the four fields are still null while the
    // constructor runs.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(StorageSelectorFragment object) {
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
