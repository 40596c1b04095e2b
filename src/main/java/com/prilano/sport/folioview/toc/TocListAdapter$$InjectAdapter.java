/*
 * Supplies the ThreadUtils dependency to a TocListAdapter's _threadUtils field through Dagger's
 * binding model. attach looks up the binding by its key from the linker, getDependencies reports
 * it as a members-injection dependency, and injectMembers assigns the resolved instance. attach
 * must run before injectMembers, because _threadUtils is null until then.
 */
package com.prilano.sport.folioview.toc;

import com.prilano.sport.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter>
    implements MembersInjector<TocListAdapter> {
  private Binding<ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding fills fields of an
    // existing TocListAdapter rather than creating one.
    super(null, "members/com.prilano.sport.folioview.toc.TocListAdapter", NOT_SINGLETON, TocListAdapter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", TocListAdapter.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(TocListAdapter object) {
    object._threadUtils = _threadUtils.get();
  }
}
