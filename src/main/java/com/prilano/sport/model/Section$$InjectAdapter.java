/*
 * Dagger binding that creates Section objects and fills their injected members. Section declares
 * no injected fields of its own, so attach asks only for the ContentImpl members binding, and
 * injectMembers hands the work to that binding. attach must run before get or injectMembers,
 * because supertype stays null until then.
 */
package com.prilano.sport.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Section$$InjectAdapter extends Binding<Section>
    implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("com.prilano.sport.model.Section", "members/com.prilano.sport.model.Section", false, Section.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<ContentImpl>) linker.requestBinding(
        "members/com.prilano.sport.model.ContentImpl", Section.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public Section get() {
    // Uses the package-private no-argument constructor, then runs the supertype's member injection
    // before handing the object out.
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Section object) {
    supertype.injectMembers(object);
  }

}
