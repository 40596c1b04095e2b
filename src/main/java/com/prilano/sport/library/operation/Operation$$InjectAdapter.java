/*
 * Dagger binding for the Operation base class that can both construct an Operation and inject its
 * three fields. attach resolves bindings for OperationManager, SignalFactory and
 * BackgroundExecutor, and injectMembers copies each one into the object. Subclass adapters such as
 * LoadPreview's reuse this injectMembers through their supertype binding.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {
    private Binding<OperationManager> _operationManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;

    public Operation$$InjectAdapter() {
        // Both a provider key and a members key are given, so this binding can serve get as a
        // Provider as well as inject members.
        super("com.prilano.sport.library.operation.Operation<T>", "members/com.prilano.sport.library.operation.Operation", false, Operation.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationManager = (Binding<OperationManager>)linker.requestBinding("com.prilano.sport.library.operation.OperationManager", Operation.class);
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.prilano.sport.signal.SignalFactory", Operation.class);
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", Operation.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
    }

    @Override
    public Operation get() {
        // The public no-argument constructor leaves the state INITIALIZED, with no owner and not
        // state-changing. postConstruct is not called here, so signals and manager registration
        // still depend on it afterwards.
        Operation result = new Operation();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Operation object) {
        object._operationManager = _operationManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
    }
}
