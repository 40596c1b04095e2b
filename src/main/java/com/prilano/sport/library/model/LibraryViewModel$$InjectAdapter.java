/*
 * Lets the dependency graph build LibraryViewModel instances and fill their injected fields.
 * attach looks up a binding for each dependency by its key. getDependencies reports which bindings
 * construction needs and which field injection needs. get calls the two-argument constructor and
 * then injectMembers. attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.prilano.sport.library.model;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.operation.OperationManager;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.RenditionUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for the LibraryViewModel class, which uses an @Inject
 * constructor(SignalFactory signalFactory, LibraryModel libraryModel)
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel>
{
    private Binding<SignalFactory> _signalFactory;
    /**
     * LibraryModel is requested twice under the same key: once as the constructor's libraryModel
     * argument and once for the _libraryModel field, so each copy is reported in its own
     * dependency set.
     */
    private Binding<LibraryModel> _libraryModelParameter;
    private Binding<LibraryModel> _libraryModel;
    private Binding<BackgroundExecutor> _executor;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<OperationManager> _operationManager;

    public LibraryViewModel$$InjectAdapter()
    {
        // The first key lets the graph provide whole instances and the second lets it inject
        // members of an existing one; true marks the binding as singleton, matching @Singleton on
        // LibraryViewModel.
        super("com.prilano.sport.library.model.LibraryViewModel", "members/com.prilano.sport.library.model.LibraryViewModel", true, LibraryViewModel.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each lookup names LibraryViewModel as the requester of the dependency.
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.prilano.sport.signal.SignalFactory", LibraryViewModel.class);
        _libraryModelParameter = (Binding<LibraryModel>)linker.requestBinding("com.prilano.sport.library.model.LibraryModel", LibraryViewModel.class);
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.prilano.sport.library.model.LibraryModel", LibraryViewModel.class);
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
        _renditionUtils = (Binding<RenditionUtils>)linker.requestBinding("com.prilano.sport.utils.RenditionUtils", LibraryViewModel.class);
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.prilano.sport.configuration.SettingsService", LibraryViewModel.class);
        _operationManager = (Binding<OperationManager>)linker.requestBinding("com.prilano.sport.library.operation.OperationManager", LibraryViewModel.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Constructor arguments go in getBindings, while the fields that injectMembers assigns go
        // in injectMembersBindings.
        getBindings.add(_signalFactory);
        getBindings.add(_libraryModelParameter);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_operationManager);
    }

    @Override
    public LibraryViewModel get()
    {
        // The instance is built from the two constructor bindings, and its five fields are then
        // assigned before it is returned.
        LibraryViewModel result = new LibraryViewModel(_signalFactory.get(), _libraryModelParameter.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LibraryViewModel object)
    {
        // Each assignment is a direct field write, so these fields must stay reachable from this
        // package.
        object._libraryModel = _libraryModel.get();
        object._executor = _executor.get();
        object._renditionUtils = _renditionUtils.get();
        object._settingsService = _settingsService.get();
        object._operationManager = _operationManager.get();
    }
}
