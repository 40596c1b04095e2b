/*
 * Dagger binding that injects the members of CoverGridView. attach resolves four bindings by key,
 * getDependencies reports them for graph checking, and injectMembers copies each binding's value
 * into the view's package-private fields. There is no provider, so the view is built elsewhere and
 * injects itself through the application graph in its constructor.
 */
package com.prilano.sport.library;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.utils.AssetUtils;
import com.prilano.sport.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@link com.prilano.sport.library.CoverGridView}.
 */

public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<AssetUtils> _assetUtils;

    public CoverGridView$$InjectAdapter() {
        // The null provide key means this binding creates no instances; it only fills existing
        // views.
        super(null, "members/com.prilano.sport.library.CoverGridView", false, CoverGridView.class);
    }

    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", CoverGridView.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", CoverGridView.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.prilano.sport.library.model.LibraryModel", CoverGridView.class);
        _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.prilano.sport.utils.AssetUtils", CoverGridView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_assetUtils);
    }

    @Override
    public void injectMembers(CoverGridView object) {
        // attach must have run first, or these bindings are still null. No supertype binding is
        // requested, so only these four fields are set.
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._libraryModel = _libraryModel.get();
        object._assetUtils = _assetUtils.get();
    }
}
