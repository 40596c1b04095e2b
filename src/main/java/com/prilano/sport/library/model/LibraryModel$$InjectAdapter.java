/*
 * Dagger binding adapter that builds the singleton LibraryModel by resolving two constructor
 * dependencies and seven field dependencies through the linker. attach must run first, because
 * every binding field stays null until then and get or injectMembers would fail. get calls the
 * two-argument constructor, then injectMembers assigns the seven package-private fields.
 * getDependencies reports constructor bindings apart from member bindings, mirroring that split.
 */
package com.prilano.sport.library.model;

import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.model.FolioFactory;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.AssetUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryModel$$InjectAdapter

        extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
    /**
     * SignalFactory is requested twice under the same key: factoryBinding feeds the constructor
     * and signalFactoryBinding fills the _signalFactory field, so both receive whatever the linker
     * binds to that type.
     */
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<FolioFactory> folioFactoryBinding;
    private Binding<AssetUtils> assetUtilsBinding;
    private Binding<SettingsService> settingsServiceBinding;
    private Binding<AuthenticationProvider> authenticationProviderBinding;
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<PersistenceManager> persistenceManagerBinding;
    private Binding<OperationFactory> operationFactoryBinding;
    private Binding<SignalFactory> factoryBinding;

    public LibraryModel$$InjectAdapter() {
        // The first key is what providers ask for and the "members/" key is used for field
        // injection alone; true marks the binding as singleton, matching the @Singleton annotation
        // on LibraryModel.
        super("com.prilano.sport.library.model.LibraryModel", "members/com.prilano.sport.library.model.LibraryModel", true, LibraryModel.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names and must match the keys other bindings are
        // registered under, or linking fails; LibraryModel.class names the class that needs them.
        this.factoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", LibraryModel.class);
        this.authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.prilano.sport.auth.AuthenticationProvider", LibraryModel.class);
        this.persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.prilano.sport.persistence.PersistenceManager", LibraryModel.class);
        this.operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.prilano.sport.library.operation.OperationFactory", LibraryModel.class);
        this.executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.prilano.sport.utils.concurrent.BackgroundExecutor",
                LibraryModel.class
        );
        this.signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding(
                "com.prilano.sport.signal.SignalFactory",
                LibraryModel.class
        );
        this.folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding(
                "com.prilano.sport.model.FolioFactory",
                LibraryModel.class
        );
        this.assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding(
                "com.prilano.sport.utils.AssetUtils",
                LibraryModel.class
        );
        this.settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding(
                "com.prilano.sport.configuration.SettingsService",
                LibraryModel.class
        );
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor arguments go in getBindings and field targets in injectMembersBindings, the
        // same split that get and injectMembers apply.
        getBindings.add(this.factoryBinding);
        getBindings.add(this.authenticationProviderBinding);
        injectMembersBindings.add(this.persistenceManagerBinding);
        injectMembersBindings.add(this.operationFactoryBinding);
        injectMembersBindings.add(this.executorBinding);
        injectMembersBindings.add(this.signalFactoryBinding);
        injectMembersBindings.add(this.folioFactoryBinding);
        injectMembersBindings.add(this.assetUtilsBinding);
        injectMembersBindings.add(this.settingsServiceBinding);
    }

    @Override
    public LibraryModel get() {
        // Argument order must follow the LibraryModel constructor: signal factory first, then
        // authentication provider.
        LibraryModel libraryModel = new LibraryModel(
                this.factoryBinding.get(),
                this.authenticationProviderBinding.get()
        );
        // Fields are assigned only after the constructor returns, so the constructor can rely on
        // its two parameters alone, never on the injected fields.
        injectMembers(libraryModel);
        return libraryModel;
    }

    @Override
    public void injectMembers(LibraryModel object) {
        object._persistenceManager = this.persistenceManagerBinding.get();
        object._operationFactory = this.operationFactoryBinding.get();
        object._executor = this.executorBinding.get();
        object._signalFactory = this.signalFactoryBinding.get();
        object._folioFactory = this.folioFactoryBinding.get();
        object._assetUtils = this.assetUtilsBinding.get();
        object._settingsService = this.settingsServiceBinding.get();
    }
}
