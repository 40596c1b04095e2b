/*
 * Dagger members-injection binding for LibraryUpdate. attach resolves, through the Linker, one
 * binding per injected field plus the members binding of Operation. getDependencies reports those
 * bindings to the graph, and injectMembers copies each binding's instance into the matching
 * package-private field of an existing LibraryUpdate. attach must run before injectMembers,
 * because the binding fields start out null.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.model.FolioFactory;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.purchasing.PurchasingServiceFactory;
import com.prilano.sport.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing an object's dependencies.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate> implements MembersInjector<LibraryUpdate> {
  /**
   * Each field is null until attach runs; afterwards it holds the binding whose get supplies the
   * LibraryUpdate field of the same name.
   */
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  /**
   * Members binding of the superclass, so that Operation's own injected fields are filled as well.
   */
  private Binding<Operation> supertype;

  public LibraryUpdate$$InjectAdapter() {
    // A null provide key means this binding never constructs a LibraryUpdate. It only injects
    // members into an instance made elsewhere, here through the LibraryModel constructor, and the
    // members key string is how other bindings find it.
    super(null, "members/com.prilano.sport.library.operation.LibraryUpdate", false, LibraryUpdate.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and each request names LibraryUpdate as the type that
    // needs the binding, so a missing binding is reported against it.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.prilano.sport.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.prilano.sport.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.prilano.sport.entitlement.EntitlementService", LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.prilano.sport.utils.RenditionUtils", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.prilano.sport.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.prilano.sport.model.FolioFactory", LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", LibraryUpdate.class);
    // The "members/" prefix asks for Operation's field injector rather than a provider of
    // Operation instances.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.prilano.sport.library.operation.Operation", LibraryUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set because all of them are used only by injectMembers.
    // Nothing goes into getBindings, since this binding provides no instances.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LibraryUpdate object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
