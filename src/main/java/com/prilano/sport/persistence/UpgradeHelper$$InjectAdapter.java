package com.prilano.sport.persistence;

import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.SharedPreferencesFactory;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for {@link com.prilano.sport.persistence.UpgradeHelper}.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on UpgradeHelper.
    super("com.prilano.sport.persistence.UpgradeHelper", "members/com.prilano.sport.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key must be the fully qualified class name of the field type, or the linker cannot
    // resolve the binding.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.prilano.sport.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.prilano.sport.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.prilano.sport.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  /**
   * Used internally to retrieve bindings that are used to inject properties and
   * parameters at run time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are member bindings, because UpgradeHelper only uses field injection with a no-arg
    // constructor.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Used internally to create instances of {@link com.prilano.sport.persistence.UpgradeHelper} as
   * requested, with their members injected.
   */
  @Override public UpgradeHelper get() {
    // Fields are filled right after construction, so they are still null inside the constructor
    // and in field initializers. The Runnables only read them when run.
    UpgradeHelper objectToInject = new UpgradeHelper();
    injectMembers(objectToInject);
    return objectToInject;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(UpgradeHelper object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
