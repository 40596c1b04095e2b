/*
 * A Dagger binding that creates LibraryActivity instances and injects their fields. attach asks
 * the linker for one binding per injected field, plus a members binding for PurchasingActivity.
 * getDependencies reports all of these as members dependencies. get constructs an activity and
 * calls injectMembers, which fills each field from its binding and then lets the superclass
 * binding inject PurchasingActivity's own fields. attach must run before getDependencies or
 * injectMembers, because every binding field is null until then.
 */
package com.prilano.sport;

import com.prilano.sport.auth.AuthProgressDialogFactory;
import com.prilano.sport.auth.AuthenticationHandlerFactory;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.purchasing.PurchasingActivity;
import com.prilano.sport.utils.AssetUtils;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.prilano.sport.LibraryActivity}.
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  private Binding<AssetUtils> _assetUtils;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  /**
   * This is a members binding for the superclass, so fields declared on PurchasingActivity are
   * injected as well.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The first key is the provider key and the second is the members-injection key. false marks
    // this binding as not a singleton.
    super("com.prilano.sport.LibraryActivity", "members/com.prilano.sport.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the injected field. LibraryActivity.class is
    // passed as the class requiring the binding.
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.prilano.sport.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.prilano.sport.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.prilano.sport.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("com.prilano.sport.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("com.prilano.sport.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.prilano.sport.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.prilano.sport.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>)linker.requestBinding("com.prilano.sport.utils.AssetUtils", LibraryActivity.class);
    // The members/ key asks for injection into an existing object instead of a new
    // PurchasingActivity. The false flag means the superclass is not required to declare injected
    // fields.
    supertype = (Binding<PurchasingActivity>)linker.requestBinding("members/com.prilano.sport.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * Used internally obtain dependencies for this MembersInjector.
   * The returned dependencies will be injected into the corresponding fields.
   * This returns all dependencies of {@link LibraryActivity}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> injectMembersBindings) {
    // Registering each binding here lets the linker resolve them before injectMembers reads them.
    // injectBindings stays empty because no constructor takes injected arguments.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally obtain a fully injected instance of {@link LibraryActivity}.
   */
  @Override
  public LibraryActivity get() {
    // LibraryActivity has no @Inject constructor, so the no-argument constructor is used and
    // fields are filled afterwards.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance. 
   */
  @Override
  public void injectMembers(LibraryActivity object) {
    // Each field is set from its linked binding's get. A binding left null because attach has not
    // run throws NullPointerException here.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Superclass injection runs last, after this class's own fields are set.
    supertype.injectMembers(object);
  }

}
