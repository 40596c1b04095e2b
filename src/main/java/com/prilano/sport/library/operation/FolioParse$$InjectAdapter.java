/*
 * Fills the injected fields of a FolioParse instance in the Dagger object graph. attach asks the
 * linker for the OperationFactory binding and for the members binding of the Operation superclass.
 * getDependencies reports both so the linker prepares them first. injectMembers then sets
 * _operationFactory and passes the same object to the superclass binding, so Operation's own
 * injected fields are filled as well.
 */
package com.prilano.sport.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;


  public FolioParse$$InjectAdapter() {
    super(null, "members/com.prilano.sport.library.operation.FolioParse", false, FolioParse.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.prilano.sport.library.operation.OperationFactory", FolioParse.class);
    // The supertype of this class is not Object.
    supertype = (Binding<Operation>) linker.requestBinding(
            "members/com.prilano.sport.library.operation.Operation", FolioParse.class, false,
            true);
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioParse object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
