/*
 * Dagger binding that fills the three injected fields of DpsWebViewJavascriptInterface:
 * NavigationController, ExternalIntentHandler and ThreadUtils. Its null provide key means it
 * injects members only; the interface is built with new and injects itself. attach looks up each
 * binding by class name, and getDependencies lists all three as member-injection dependencies.
 * injectMembers copies their values into the object's package-private fields. attach must run
 * before injectMembers, as the bindings start out null.
 */
package com.prilano.sport.webview;

import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects {@link DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface>
    implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    // The false flag marks this binding as not a singleton.
    super(null, "members/com.prilano.sport.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.prilano.sport.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.prilano.sport.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._threadUtils = _threadUtils.get();
  }

}
