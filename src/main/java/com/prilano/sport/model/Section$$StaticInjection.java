/*
 * Sets Section's static _persistenceManager through Dagger. attach looks up the PersistenceManager
 * binding, and inject, which needs attach first, stores its instance in the static field that
 * Section.getDao reads.
 */
package com.prilano.sport.model;

import com.prilano.sport.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Section$$StaticInjection extends StaticInjection {

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.prilano.sport.persistence.PersistenceManager", Section.class);
  }

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void inject() {
    Section._persistenceManager = (com.prilano.sport.persistence.PersistenceManager) _persistenceManager.get();
  }
}
