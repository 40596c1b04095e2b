/*
 * Dagger members injector for RegisterReceipt. It never constructs the class, because
 * OperationFactory creates instances with a folio and a receipt; it only fills their fields.
 * attach resolves the EntitlementService binding and the members binding for the Operation
 * superclass. injectMembers sets _entitlementService and then delegates to the superclass binding,
 * so Operation's own injected fields are filled too.
 */
package com.prilano.sport.library.operation;

/**
 * Injected Adapter class for dependency injection
 * 
 */
public final class RegisterReceipt$$InjectAdapter extends dagger.internal.Binding<com.prilano.sport.library.operation.RegisterReceipt> implements dagger.MembersInjector<com.prilano.sport.library.operation.RegisterReceipt> {
  private dagger.internal.Binding<com.prilano.sport.entitlement.EntitlementService> _entitlementService;
  private dagger.internal.Binding<com.prilano.sport.library.operation.Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    // The null provide key and false singleton flag mean the graph can inject an existing
    // RegisterReceipt but can never create one.
    super(null, "members/com.prilano.sport.library.operation.RegisterReceipt", false, com.prilano.sport.library.operation.RegisterReceipt.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(dagger.internal.Linker linker) {
    _entitlementService = (dagger.internal.Binding<com.prilano.sport.entitlement.EntitlementService>)linker.requestBinding("com.prilano.sport.entitlement.EntitlementService", com.prilano.sport.library.operation.RegisterReceipt.class);
    // Requests the members-only key for Operation, so this adapter injects the superclass fields
    // without needing Operation to be constructible.
    supertype = (dagger.internal.Binding<com.prilano.sport.library.operation.Operation>)linker.requestBinding("members/com.prilano.sport.library.operation.Operation", com.prilano.sport.library.operation.RegisterReceipt.class, false ,true);
  }

  @Override
  public void getDependencies(java.util.Set<dagger.internal.Binding<?>> getBindings, java.util.Set<dagger.internal.Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(com.prilano.sport.library.operation.RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    // Delegating here fills Operation's own injected fields without repeating them in this
    // adapter.
    supertype.injectMembers(object);
  }

}
