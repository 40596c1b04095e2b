package com.prilano.sport;

import com.prilano.sport.analytics.TrackerServiceUtils;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.prilano.sport.HtmlLibraryFragment}.
 */
public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  /**
   * Each binding is resolved in attach and read in injectMembers; the field names match the
   * injected fields on the fragment.
   */
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The final false marks this binding as not a singleton, so each get call creates a new
    // fragment.
    super("com.prilano.sport.HtmlLibraryFragment", "members/com.prilano.sport.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and each must match a binding provided somewhere in
    // the graph, or linking fails.
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.prilano.sport.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.prilano.sport.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>)linker.requestBinding("com.prilano.sport.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * Used internally obtain dependencies for this MembersInjector.
   * The returned dependencies will be injected into the corresponding fields.
   * This returns all dependencies of {@link HtmlLibraryFragment}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> injectMembersBindings) {
    // Only member bindings are reported, because the fragment's constructor takes no injected
    // arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  /**
   * Used internally obtain a fully injected instance of {@link HtmlLibraryFragment}.
   */
  @Override
  public HtmlLibraryFragment get() {
    // The constructor already injects from the application graph, so the fields are assigned twice
    // when the fragment is built here.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance. 
   */
  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}
