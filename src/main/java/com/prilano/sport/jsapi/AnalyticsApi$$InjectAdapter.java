/*
 * Binds AnalyticsApi into the Dagger graph. attach looks up the TrackerService binding and the
 * members binding of the JsApiService superclass, and getDependencies reports both to the graph.
 * get builds the instance through the constructor, then runs injectMembers so fields declared on
 * JsApiService are filled. attach must run before get or injectMembers, because both binding
 * fields stay null until then.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding with constructor injection.
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements Provider<AnalyticsApi>, MembersInjector<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The true argument marks the binding as a singleton, which matches @Singleton on
    // AnalyticsApi.
    super("com.prilano.sport.jsapi.AnalyticsApi", "members/com.prilano.sport.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.prilano.sport.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.prilano.sport.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
