/*
 * Dagger binding that builds OperationFactory and then fills its _applicationGraph field. attach
 * resolves the ObjectGraph binding, getDependencies lists it under member injection rather than
 * construction, and get() calls the no-argument constructor before injecting members. The true
 * flag passed to the Binding constructor marks the binding as a singleton.
 */
package com.prilano.sport.library.operation;

/**
 * Injected Adapter class for dependency injection
 * 
 */
public final class OperationFactory$$InjectAdapter extends dagger.internal.Binding<com.prilano.sport.library.operation.OperationFactory> implements dagger.MembersInjector<com.prilano.sport.library.operation.OperationFactory>, javax.inject.Provider<com.prilano.sport.library.operation.OperationFactory> {
  private dagger.internal.Binding<dagger.ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    super("com.prilano.sport.library.operation.OperationFactory", "members/com.prilano.sport.library.operation.OperationFactory", true, com.prilano.sport.library.operation.OperationFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(dagger.internal.Linker linker) {
    // The requested binding is the application's own ObjectGraph, which the factory later uses to
    // inject each operation it creates.
    _applicationGraph = (dagger.internal.Binding<dagger.ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", com.prilano.sport.library.operation.OperationFactory.class);
  }

  @Override
  public void getDependencies(java.util.Set<dagger.internal.Binding<?>> getBindings, java.util.Set<dagger.internal.Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public com.prilano.sport.library.operation.OperationFactory get() {
    com.prilano.sport.library.operation.OperationFactory result = new com.prilano.sport.library.operation.OperationFactory();
    // Members must be injected before the instance is returned, or _applicationGraph would still
    // be null on the factory's first create call.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.prilano.sport.library.operation.OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }

}
