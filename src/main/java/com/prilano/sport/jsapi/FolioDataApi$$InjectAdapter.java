package com.prilano.sport.jsapi;

import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.prilano.sport.jsapi.FolioDataApi}.
 *
 * @generated
 */
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi>
        implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
    private Binding<FolioViewModel> folioViewModel;
    private Binding<FolioViewUtils> folioViewUtils;
    private Binding<JsApiService> supertype;

    public FolioDataApi$$InjectAdapter() {
        super("com.prilano.sport.jsapi.FolioDataApi", "members/com.prilano.sport.jsapi.FolioDataApi", true, FolioDataApi.class);
    }

    @Override
    public void attach(Linker linker) {
        folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.prilano.sport.folioview.model.FolioViewModel", FolioDataApi.class);
        folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", FolioDataApi.class);
        supertype = (Binding<JsApiService>) linker.requestBinding("members/com.prilano.sport.jsapi.JsApiService", FolioDataApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(folioViewModel);
        getBindings.add(folioViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public FolioDataApi get() {
        FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioDataApi object) {
        supertype.injectMembers(object);
    }
}
