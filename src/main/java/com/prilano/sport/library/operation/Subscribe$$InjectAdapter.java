/*
 * Fills the injected fields of an already constructed Subscribe without reflection. attach looks
 * up the bindings for EntitlementService, FolioFactory and Operation's members, and
 * getDependencies reports them. injectMembers copies the two values into the object, then hands
 * the object to the Operation binding so the superclass fields are filled too. attach must run
 * before injectMembers, or the binding fields are still null.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<Subscribe>} implementation that injectable to avoid
 * reflection when {@link Subscribe} is instantiated.
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe>
  implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // The null provide key and the members key mean this binding only injects into an existing
    // instance and never creates a Subscribe; false marks it as not a singleton.
    super(null, "members/com.prilano.sport.library.operation.Subscribe", false, Subscribe.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.prilano.sport.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.prilano.sport.model.FolioFactory", Subscribe.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.prilano.sport.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
