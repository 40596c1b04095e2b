/*
 * Supplies the field injection for DpsAbstractWebView through Dagger's linker. attach looks up one
 * binding for each of six dependency keys. getDependencies reports those bindings to the graph,
 * and injectMembers copies each resolved instance into the view's matching field. attach must run
 * before the other two methods, because they read the binding fields that only attach fills in.
 */
package com.prilano.sport.webview;

import com.prilano.sport.folioview.gesture.FolioViewGestureDetector;
import com.prilano.sport.folioview.gesture.FolioViewGestureListener;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members-only binding: it never constructs a DpsAbstractWebView and only fills the fields of a
 * view that already exists.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<FolioViewGestureListener> _centralGestureListener;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<WebViewUtils> _webViewUtils;

  /**
   * The null provide key means this binding cannot supply instances, only members; false marks it
   * as not a singleton.
   */
  public DpsAbstractWebView$$InjectAdapter() {
    super(null, "members/com.prilano.sport.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }

  /**
   * Each key is the fully qualified class name of the dependency. Passing DpsAbstractWebView.class
   * as the requester lets a missing binding be reported against the view.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", DpsAbstractWebView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.prilano.sport.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
    _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.prilano.sport.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.prilano.sport.utils.NetworkUtils", DpsAbstractWebView.class);
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.prilano.sport.web.WebViewUtils", DpsAbstractWebView.class);
  }

  /**
   * All six bindings go into the members set and none into the get set, because the view receives
   * them as fields rather than as constructor arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_centralGestureListener);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_webViewUtils);
  }

  /**
   * The view's constructor calls inject on the application graph before initViews, so these fields
   * are assigned before _webViewUtils is first used there.
   */
  @Override public void injectMembers(DpsAbstractWebView object) {
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._centralGestureListener = _centralGestureListener.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._webViewUtils = _webViewUtils.get();
  }
}
