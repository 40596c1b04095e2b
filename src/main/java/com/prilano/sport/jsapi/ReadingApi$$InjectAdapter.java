/*
 * Constructs and injects ReadingApi for the graph. attach resolves a FolioViewModel binding for
 * the constructor and the FolioApiService members binding for inherited fields. get builds the
 * object from the view model and then injects it, and injectMembers only delegates to the
 * supertype because ReadingApi has no @Inject fields of its own.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} subclass for the {@code injected} class {@link ReadingApi}.
 */
public final class ReadingApi$$InjectAdapter
    extends Binding<ReadingApi>
    implements Provider<ReadingApi>, MembersInjector<ReadingApi> {

  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    // True marks the binding as a singleton, matching @Singleton on ReadingApi. Because both the
    // provide key and the members key are set, the graph can construct ReadingApi and can also
    // inject into an existing instance.
    super("com.prilano.sport.jsapi.ReadingApi", "members/com.prilano.sport.jsapi.ReadingApi", true, ReadingApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.prilano.sport.folioview.model.FolioViewModel", ReadingApi.class);
    supertype = (Binding<FolioApiService>)linker.requestBinding("members/com.prilano.sport.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableBindings) {
    // FolioViewModel is a constructor argument, so it goes in the first set; the supertype
    // binding, used only for fields, goes in the second.
    injectable.add(folioViewModel);
    injectableBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of the corresponding class.
   */
  @Override
  public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(ReadingApi object) {
    supertype.injectMembers(object);
  }
}
