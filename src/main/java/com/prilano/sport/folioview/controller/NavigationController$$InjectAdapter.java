package com.prilano.sport.folioview.controller;

import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding graph adapter for NavigationController.  It lets dagger
 * construct NavigationController and inject its members.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements Provider<NavigationController>, MembersInjector<NavigationController> {
  //Here are the fields that's got to be injected ...
  private Binding<FolioViewUtils> _folioViewUtils;
  /**
   * Each field holds the dagger binding for one NavigationController member, resolved in attach
   * and read in injectMembers.
   */
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public NavigationController$$InjectAdapter() {
    //provide key, members key, singleton flag and the requiring class
    super("com.prilano.sport.folioview.controller.NavigationController", "members/com.prilano.sport.folioview.controller.NavigationController", true, NavigationController.class);
  }

  //retrieve objects that can be injected
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
  	//retrieve this objects binding
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", NavigationController.class);
    // Keys are fully qualified class names; they must match the keys other bindings provide, or
    // linking fails.
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.prilano.sport.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.prilano.sport.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.prilano.sport.utils.ExternalIntentHandler", NavigationController.class);
  }

  //report the bindings needed to inject members
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set, because NavigationController only needs field injection;
    // its constructor takes no arguments.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_externalIntentHandler);
  }

  //From provider.  get an object.  injectMembers for that object.
  @Override public NavigationController get() {
  	//ask constructor to create this object.
    NavigationController result = new NavigationController();
    //inject members into result.
    injectMembers(result);
    // Members are injected before the instance is returned, but _folio stays null until
    // setCurrentFolio is called.
    return result;
  }

  @Override public void injectMembers(NavigationController object) {
  	//go through fields
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
