/*
 * Injects the seven service fields of GetFolioInfo by using the Dagger 1 binding API, then hands
 * the same object to the Operation members binding so its inherited fields are filled too. attach
 * must run first, because it sets every binding field that the other two methods read.
 * getDependencies then reports those bindings to the graph as members-injection dependencies.
 * injectMembers copies one instance from each binding into the matching package-private field of
 * the target.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.model.FolioFactory;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.purchasing.PurchasingServiceFactory;
import com.prilano.sport.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the fields of {@link GetFolioInfo}.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
    /**
     * Each binding field stays null until attach runs, so calling getDependencies or injectMembers
     * before that would add nulls or throw a NullPointerException.
     */
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<DistributionService> _distributionService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> operationBinding;

    public GetFolioInfo$$InjectAdapter() {
        // The provide key is null because this binding only fills fields and never supplies
        // GetFolioInfo instances itself; the "members/" key identifies it as a members injector.
        super(null, "members/com.prilano.sport.library.operation.GetFolioInfo", false, GetFolioInfo.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified type name, and GetFolioInfo.class is passed as the class
        // that requires the binding.
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
                "com.prilano.sport.persistence.PersistenceManager", GetFolioInfo.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
                "com.prilano.sport.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "com.prilano.sport.entitlement.EntitlementService", GetFolioInfo.class);
        _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.prilano.sport.utils.RenditionUtils",
                GetFolioInfo.class);
        _distributionService = (Binding<DistributionService>) linker.requestBinding(
                "com.prilano.sport.distribution.DistributionService", GetFolioInfo.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.prilano.sport.model.FolioFactory",
                GetFolioInfo.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.prilano.sport.configuration.SettingsService", GetFolioInfo.class);
        // The "members/" prefix asks for Operation's field injector rather than a provider of
        // Operation instances, so the superclass's own injected fields are covered.
        operationBinding = (Binding<Operation>) linker.requestBinding("members/com.prilano.sport.library.operation.Operation",
                GetFolioInfo.class, false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All eight go into the members set and none into the get set, because this binding
        // creates no objects and only fills fields.
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(operationBinding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(GetFolioInfo object) {
        object._persistenceManager = _persistenceManager.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._entitlementService = _entitlementService.get();
        object._renditionUtils = _renditionUtils.get();
        object._distributionService = _distributionService.get();
        object._folioFactory = _folioFactory.get();
        object._settingsService = _settingsService.get();
        // The superclass fields are filled on the same object after the seven subclass fields have
        // been assigned.
        operationBinding.injectMembers(object);
    }

}
