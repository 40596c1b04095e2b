/*
 * Constructs and injects LibraryApi for the object graph. attach resolves a LibraryModel binding
 * for the constructor and the FolioApiService members binding for inherited fields. get builds a
 * LibraryApi from the model and then calls injectMembers, which delegates entirely to the
 * FolioApiService binding because LibraryApi declares no injected fields of its own.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} subclass for the {@code injected} class {@link LibraryApi}.
 */
public final class LibraryApi$$InjectAdapter
    extends Binding<LibraryApi>
    implements Provider<LibraryApi>, MembersInjector<LibraryApi> {

  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on LibraryApi. Both the
    // provide key and the members key are set, so the graph can construct the object as well as
    // fill an existing one.
    super("com.prilano.sport.jsapi.LibraryApi", "members/com.prilano.sport.jsapi.LibraryApi", true, LibraryApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.prilano.sport.library.model.LibraryModel", LibraryApi.class);
    // The supertype is requested by its members key, so it injects FolioApiService fields into the
    // LibraryApi object rather than creating a separate FolioApiService.
    supertype = (Binding<FolioApiService>)linker.requestBinding("members/com.prilano.sport.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableBindings) {
    // The constructor argument goes in the first set, and the supertype, which only fills fields,
    // goes in the second.
    injectable.add(libraryModel);
    injectableBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of the corresponding class.
   */
  @Override
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }
}
