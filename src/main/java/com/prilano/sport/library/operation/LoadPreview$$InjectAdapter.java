/*
 * Injects the four @Inject fields of LoadPreview through Dagger's linker. attach looks up a
 * binding for each dependency, plus a members binding for the Operation superclass.
 * getDependencies reports those bindings so the graph can be checked, and injectMembers fills the
 * fields and then hands the object to the superclass binding. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.prilano.sport.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
    private Binding<DistributionService> _distributionService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<ImageLoader> _imageloader;
    private Binding<Operation> supertype;

    public LoadPreview$$InjectAdapter() {
        // The provider key is null, so this binding only injects members of an existing
        // LoadPreview and never constructs one.
        super(null, "members/com.prilano.sport.library.operation.LoadPreview", false, LoadPreview.class);
    }

    @Override
    public void attach(Linker linker) {
        _imageloader = (Binding<ImageLoader>)linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
        _distributionService = (Binding<DistributionService>)linker.requestBinding("com.prilano.sport.distribution.DistributionService", LoadPreview.class);
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.prilano.sport.library.model.LibraryModel", LoadPreview.class);
        _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", LoadPreview.class);
        // The members/ key asks for Operation's members binding rather than a provider, so
        // injectMembers can also fill the fields Operation declares.
        supertype = (Binding<Operation>)linker.requestBinding("members/com.prilano.sport.library.operation.Operation", LoadPreview.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_imageloader);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(LoadPreview object) {
        // This replaces the ImageLoader the constructor took from ImageLoader.getInstance() with
        // the injected one.
        object._imageloader = _imageloader.get();
        object._distributionService = _distributionService.get();
        object._libraryModel = _libraryModel.get();
        object._folioViewUtils = _folioViewUtils.get();
        supertype.injectMembers(object);
    }
}
