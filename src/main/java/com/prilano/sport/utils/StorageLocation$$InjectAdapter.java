/*
 * Dagger injector that fills the StorageUtils and FileUtils fields of an existing StorageLocation,
 * whose constructors ask for this by calling inject on the application graph. attach resolves both
 * bindings, getDependencies reports them, and injectMembers must run after attach.
 */
package com.prilano.sport.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@code StorageLocation}.
 * <p/>
 * The {@code injectMembers} method injects the members marked with the {@code Inject} annotation on a {@code StorageLocation} instance.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation>
{
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public StorageLocation$$InjectAdapter()
    {
        // A null provide key and a false singleton flag mean this binding only injects members and
        // never constructs a StorageLocation.
        super(null, "members/com.prilano.sport.utils.StorageLocation", false, StorageLocation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.prilano.sport.utils.StorageUtils", StorageLocation.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.prilano.sport.utils.FileUtils", StorageLocation.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependencies)
    {
        dependencies.add(_storageUtils);
        dependencies.add(_fileUtils);
    }

    @Override
    public void injectMembers(StorageLocation object)
    {
        // Assigns the package-private fields directly, which works only because this class is in
        // StorageLocation's package.
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
    }
}
