/*
 * Supplies three dependencies to a TocListView's fields through Dagger's binding model: the folio
 * view model, the navigation controller and the folio view utilities. attach requests each binding
 * by its type key from the linker. getDependencies reports all three as members-injection
 * dependencies, and injectMembers copies the resolved instances into the view's package-visible
 * fields. attach must run before injectMembers, because all three bindings are null until then.
 */
package com.prilano.sport.folioview.toc;

import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListView$$InjectAdapter extends Binding<TocListView>
    implements MembersInjector<TocListView> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  public TocListView$$InjectAdapter() {
    // The provide key is null, so this binding only fills the fields of an existing TocListView
    // and never constructs one.
    super(null, "members/com.prilano.sport.folioview.toc.TocListView", NOT_SINGLETON, TocListView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified type name, with TocListView given as the
    // requester.
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.prilano.sport.folioview.model.FolioViewModel", TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.prilano.sport.folioview.controller.NavigationController", TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", TocListView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(TocListView object) {
    // Each get() returns whatever instance the linked binding provides, whether shared or new.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
