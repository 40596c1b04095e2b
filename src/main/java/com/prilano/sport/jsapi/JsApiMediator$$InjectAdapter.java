/*
 * Supplies field injection for existing JsApiMediator objects. attach resolves the ThreadUtils
 * binding through the Linker, and getDependencies reports it so the graph links it first.
 * injectMembers then copies the resolved ThreadUtils into the mediator's _threadUtils field, so
 * attach must run before any injection.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} subclass for the {@code members-injected} class {@link JsApiMediator}.
 */
public final class JsApiMediator$$InjectAdapter
    extends Binding<JsApiMediator>
    implements MembersInjector<JsApiMediator> {

  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    // A null provide key and a false singleton flag mean this binding only fills an existing
    // JsApiMediator and never constructs one.
    super(null, "members/com.prilano.sport.jsapi.JsApiMediator", false, JsApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> injectableBindings) {
    injectableBindings.add(_threadUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }
}
