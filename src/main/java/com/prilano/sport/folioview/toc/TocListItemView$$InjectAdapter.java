/*
 * Supplies the BitmapFactory dependency to a TocListItemView's _bitmapFactory field through
 * Dagger's binding model. attach requests the binding by key, getDependencies lists it for members
 * injection, and injectMembers assigns the resolved instance. attach must run before
 * injectMembers, because _bitmapFactory is null until then.
 */
package com.prilano.sport.folioview.toc;

import com.prilano.sport.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView>
    implements MembersInjector<TocListItemView> {
  private Binding<BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter() {
    // Only a members key is registered, with no provide key, so this binding fills fields of an
    // existing row view rather than constructing one.
    super(null, "members/com.prilano.sport.folioview.toc.TocListItemView", NOT_SINGLETON, TocListItemView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.prilano.sport.image.BitmapFactory", TocListItemView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(TocListItemView object) {
    object._bitmapFactory = _bitmapFactory.get();
  }
}
