/*
 * Dagger binding that both constructs and injects SettingsApi. get builds an instance through the
 * constructor with the resolved TrackerService and then runs injectMembers. injectMembers only
 * delegates to the JsApiService members binding, because SettingsApi declares no injected fields
 * of its own.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of Settings API.
 */

public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi>
        implements Provider<SettingsApi>, MembersInjector<SettingsApi> {
    private Binding<TrackerService> trackerService;
    private Binding<JsApiService> supertype;

    public SettingsApi$$InjectAdapter() {
        super("com.prilano.sport.jsapi.SettingsApi", "members/com.prilano.sport.jsapi.SettingsApi", false, SettingsApi.class);
    }

    @Override
    public void attach(Linker linker) {
        trackerService = (Binding<TrackerService>) linker.requestBinding("com.prilano.sport.analytics.TrackerService", SettingsApi.class);

        supertype = (Binding<JsApiService>) linker.requestBinding(
                "members/com.prilano.sport.jsapi.JsApiService", SettingsApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // TrackerService is needed to construct the object, so it goes in the provision set; the
        // supertype is used only for member injection.
        getBindings.add(trackerService);

        injectMembersBindings.add(supertype);
    }

    @Override
    public SettingsApi get() {
        SettingsApi result = new SettingsApi(trackerService.get());


        injectMembers(result);

        return result;
    }

    @Override
    public void injectMembers(SettingsApi object) {
        supertype.injectMembers(object);
    }
}
