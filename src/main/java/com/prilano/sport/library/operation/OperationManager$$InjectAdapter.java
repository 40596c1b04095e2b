/*
 * Dagger binding that builds OperationManager through constructor injection. attach resolves the
 * BackgroundExecutor binding, and getDependencies lists it in getBindings because get() needs it
 * to call the constructor. The class implements only Provider, so it never injects fields on an
 * existing instance.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injected Adapter class for dependency injection
 * 
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager>
        implements Provider<OperationManager> {
    private Binding<BackgroundExecutor> executor;

    public OperationManager$$InjectAdapter() {
        super("com.prilano.sport.library.operation.OperationManager",
                "members/com.prilano.sport.library.operation.OperationManager",
                true,
                OperationManager.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        executor =
                (Binding<BackgroundExecutor>) linker.requestBinding(
                        "com.prilano.sport.utils.concurrent.BackgroundExecutor",
                        OperationManager.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(executor);
    }

    @Override
    public OperationManager get() {
        // Each call builds a new manager, and the true flag passed to the Binding constructor
        // marks the binding as a singleton.
        return new OperationManager(executor.get());
    }

}
