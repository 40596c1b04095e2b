package com.prilano.sport.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a two step injection.   First equal parts
 * Provider and MembersInjector. Injection is done in two steps to allow
 * circular dependency injection.  The object is instantiated first and
 * then dependencies are injected after.
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements MembersInjector<TrackerService>, Provider<TrackerService> {
  /**
   * Constructor and field bindings are kept separately, even for the same type. The constructor
   * receives the parameter bindings, and injectMembers later overwrites the fields with the field
   * bindings.
   */
  private Binding<com.prilano.sport.utils.PreferencesService> preferenceServiceParameterBinding;
  private Binding<com.prilano.sport.signal.SignalFactory> signalFactoryParameterBinding;
  private Binding<com.prilano.sport.configuration.SettingsService> settingsServiceBinding;
  private Binding<com.prilano.sport.signal.SignalFactory> signalFactoryFieldBinding;
  private Binding<com.prilano.sport.analytics.OmnitureTracker> defaultTrackerBinding;
  private Binding<com.prilano.sport.utils.DeviceUtils> deviceUtilsBinding;
  private Binding<com.prilano.sport.utils.NetworkUtils> networkUtilsBinding;
  private Binding<com.prilano.sport.utils.PreferencesService> preferenceServiceFieldBinding;

  public TrackerService$$InjectAdapter() {
    // Passes the provider key, the members key, a singleton flag of true, and the class.
    super("com.prilano.sport.analytics.TrackerService", "members/com.prilano.sport.analytics.TrackerService", true, TrackerService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    preferenceServiceParameterBinding = (Binding<com.prilano.sport.utils.PreferencesService>) linker.requestBinding("com.prilano.sport.utils.PreferencesService", TrackerService.class);
    signalFactoryParameterBinding = (Binding<com.prilano.sport.signal.SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", TrackerService.class);  // -> TrackerService.TrackerService(PreferencesService, SignalFactory)
    settingsServiceBinding = (Binding<com.prilano.sport.configuration.SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", TrackerService.class);
    signalFactoryFieldBinding = (Binding<com.prilano.sport.signal.SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", TrackerService.class);
    defaultTrackerBinding = (Binding<com.prilano.sport.analytics.OmnitureTracker>) linker.requestBinding("com.prilano.sport.analytics.OmnitureTracker", TrackerService.class);
    deviceUtilsBinding = (Binding<com.prilano.sport.utils.DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", TrackerService.class);
    networkUtilsBinding = (Binding<com.prilano.sport.utils.NetworkUtils>) linker.requestBinding("com.prilano.sport.utils.NetworkUtils", TrackerService.class);
    preferenceServiceFieldBinding = (Binding<com.prilano.sport.utils.PreferencesService>) linker.requestBinding("com.prilano.sport.utils.PreferencesService", TrackerService.class);
  }

  /**
   * Used internally retrieve dependency information
   * that will be needed during the linking step
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings. Field dependencies go into
    // injectMembersBindings, which can be satisfied after construction; this is what allows
    // cycles.
    getBindings.add(preferenceServiceParameterBinding);
    getBindings.add(signalFactoryParameterBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(signalFactoryFieldBinding);
    injectMembersBindings.add(defaultTrackerBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(networkUtilsBinding);
    injectMembersBindings.add(preferenceServiceFieldBinding);
  }

  /**
   * Returns a fully injected instance of TrackerService
   * This will create the instance through the constructor,
   * then it will be handed back off to  injectMembers to
   * set the @Inject fields.
   */
  @Override
  public TrackerService get() {
    // Construction registers lifecycle and preference listeners before the fields are injected on
    // the next line. Callbacks fired in between would see null services.
    TrackerService result = new TrackerService(preferenceServiceParameterBinding.get(), signalFactoryParameterBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies into those fields
   * annotated with @Inject.
   */
  @Override
  public void injectMembers(TrackerService object) {
    // Overwrites _signalFactory and _preferenceService, which the constructor already set, with
    // the field-binding instances. The preference listener stays registered on the constructor's
    // instance.
    object._settingsService = settingsServiceBinding.get();
    object._signalFactory = signalFactoryFieldBinding.get();
    object._defaultTracker = defaultTrackerBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._networkUtils = networkUtilsBinding.get();
    object._preferenceService = preferenceServiceFieldBinding.get();
  }

}
