/*
 * Injects the FolioOpenController into an existing ViewFolio without reflection, then passes the
 * same object to Operation's members binding so the superclass fields are filled as well. attach
 * must run before injectMembers so both bindings are resolved.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ViewFolio>} implementation that injectable to avoid
 * reflection when {@link ViewFolio} is instantiated.
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio>
  implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    // The null provide key means this binding never constructs a ViewFolio; it only injects
    // fields, and false marks it as not a singleton.
    super(null, "members/com.prilano.sport.library.operation.ViewFolio", false, ViewFolio.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("com.prilano.sport.library.FolioOpenController", ViewFolio.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.prilano.sport.library.operation.Operation", ViewFolio.class, false, true);
  }

  /**
   * Both bindings go into the members set and none into the get set, because nothing is
   * constructed here.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
