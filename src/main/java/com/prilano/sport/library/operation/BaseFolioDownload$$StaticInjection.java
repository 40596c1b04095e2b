/*
 * Fills BaseFolioDownload's static PersistenceManager field. attach looks up the binding by its
 * type name, and inject, which needs attach to have run first, assigns the bound value to the
 * class-wide field.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

@SuppressWarnings("UnusedDeclaration")
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.prilano.sport.persistence.PersistenceManager",
                BaseFolioDownload.class);
    }

    @Override
    public void inject() {
        BaseFolioDownload._persistenceManager = _persistenceManager.get();
    }
}
