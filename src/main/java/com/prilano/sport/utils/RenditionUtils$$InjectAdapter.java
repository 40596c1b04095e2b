/*
 * Dagger binding that builds RenditionUtils and fills its three injected fields. The linker calls
 * attach to resolve the DeviceUtils, LibraryModel and FolioDescriptorUtils bindings by key, and
 * getDependencies reports them to the graph. get constructs the object and hands it to
 * injectMembers, which reads each resolved binding. The binding fields stay null until attach has
 * run, so get and injectMembers must come after it.
 */
package com.prilano.sport.utils;

import com.prilano.sport.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for {@code RenditionUtils}.
 * <p/>
 * The {@code get} method creates a new instance of {@code RenditionUtils} and injects its members; the {@code injectMembers} method injects the
 * members of an instance that was provided by another binding.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils> implements MembersInjector<RenditionUtils>, Provider<RenditionUtils>
{
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<LibraryModel> _libraryModel;
    private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

    public RenditionUtils$$InjectAdapter()
    {
        // Passes the provide key, the members key, true for a singleton binding to match the
        // class's Singleton scope, and the class as the requirer.
        super("com.prilano.sport.utils.RenditionUtils", "members/com.prilano.sport.utils.RenditionUtils", true, RenditionUtils.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each key string must equal the fully qualified type name that the other binding
        // registers under, or the linker cannot resolve it.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", RenditionUtils.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.prilano.sport.library.model.LibraryModel", RenditionUtils.class);
        _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.prilano.sport.utils.FolioDescriptorUtils",
                RenditionUtils
                .class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependencies)
    {
        dependencies.add(_deviceUtils);
        dependencies.add(_libraryModel);
        dependencies.add(_folioDescriptorUtils);
    }

    @Override
    public RenditionUtils get()
    {
        RenditionUtils result = new RenditionUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RenditionUtils object)
    {
        object._deviceUtils = _deviceUtils.get();
        object._libraryModel = _libraryModel.get();
        object._folioDescriptorUtils = _folioDescriptorUtils.get();
    }
}
