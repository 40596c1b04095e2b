/*
 * Sets Subscription's static _persistenceManager through Dagger. attach requests the
 * PersistenceManager binding, and inject, valid only after attach, stores its instance in the
 * static field that Subscription.getDao uses to create the DAO.
 */
package com.prilano.sport.model;

import com.prilano.sport.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Subscription$$StaticInjection extends StaticInjection {

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.prilano.sport.persistence.PersistenceManager", Subscription.class);
  }

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void inject() {
    Subscription._persistenceManager = (com.prilano.sport.persistence.PersistenceManager) _persistenceManager.get();
  }
}
