/*
 * Supplies TransactionApi instances to Dagger's object graph: attach asks the Linker for one
 * binding per injected dependency, getDependencies reports those bindings, and get builds a
 * TransactionApi and fills it through injectMembers. attach must run before get or injectMembers,
 * because the six binding fields stay null until then and both methods dereference them.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.library.operation.OperationManager;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} representing an injection of the class {@link TransactionApi}.
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements MembersInjector<TransactionApi>, Provider<TransactionApi>
{
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<BackgroundExecutor> _executor;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationFactory> _libraryOperationFactory;
    private Binding<OperationManager> _operationManager;
    /**
     * Members-only binding for the JsApiService superclass, used to fill the fields injected there
     * after this class's own.
     */
    private Binding<JsApiService> supertype;

    public TransactionApi$$InjectAdapter()
    {
        // The two strings are the provide key and the members key for this binding; the true flag
        // marks it singleton, matching the @Singleton annotation on TransactionApi.
        super("com.prilano.sport.jsapi.TransactionApi", "members/com.prilano.sport.jsapi.TransactionApi", true, TransactionApi.class);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified type name, with TransactionApi.class passed as the
        // requester.
        _libraryOperationFactory = (Binding<OperationFactory>)linker.requestBinding("com.prilano.sport.library.operation.OperationFactory", TransactionApi.class);
        _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.prilano.sport.auth.AuthenticationProvider", TransactionApi.class);
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.prilano.sport.library.model.LibraryModel", TransactionApi.class);
        _operationManager = (Binding<OperationManager>)linker.requestBinding("com.prilano.sport.library.operation.OperationManager", TransactionApi.class);
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", TransactionApi.class);
        // The members/ prefix asks for a binding that injects into an existing JsApiService object
        // rather than creating one.
        supertype = (Binding<JsApiService>)linker.requestBinding("members/com.prilano.sport.jsapi.JsApiService", TransactionApi.class, false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies)
    {
        // All six bindings are listed so the linker knows every dependency of TransactionApi.
        dependencies.add(_libraryOperationFactory);
        dependencies.add(_authenticationProvider);
        dependencies.add(_libraryModel);
        dependencies.add(_operationManager);
        dependencies.add(_executor);
        dependencies.add(supertype);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransactionApi get()
    {
        // The no-argument @Inject constructor only creates the empty operation map; every
        // dependency arrives afterwards through injectMembers.
        TransactionApi result = new TransactionApi();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(TransactionApi object)
    {
        // The fields are package-private in TransactionApi, so they can be assigned directly from
        // this class in the same package.
        object._libraryOperationFactory = _libraryOperationFactory.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._operationManager = _operationManager.get();
        object._executor = _executor.get();
        // Superclass members are injected last, after the subclass fields.
        supertype.injectMembers(object);
    }
}
