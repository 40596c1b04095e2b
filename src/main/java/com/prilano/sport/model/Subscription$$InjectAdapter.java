/*
 * Dagger binding for Subscription. attach resolves the SignalFactory and LibraryModel bindings,
 * and getDependencies reports both as member-injection dependencies. get creates a Subscription
 * with the no-argument constructor, then sets the two injected fields. attach must run before get
 * or injectMembers, since both bindings are null until then.
 */
package com.prilano.sport.model;

import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Subscription$$InjectAdapter extends Binding<Subscription>
    implements MembersInjector<Subscription>, Provider<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("com.prilano.sport.model.Subscription", "members/com.prilano.sport.model.Subscription", false, Subscription.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.prilano.sport.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
        "com.prilano.sport.library.model.LibraryModel", Subscription.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public Subscription get() {
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Subscription object) {
    // Only instance fields are set here; the static persistence manager comes from
    // Subscription$$StaticInjection. Subscription.postConstruct calls _signalFactory.createSignal,
    // so this injection must happen before it.
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }

}
