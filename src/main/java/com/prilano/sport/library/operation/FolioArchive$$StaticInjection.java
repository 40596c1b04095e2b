/*
 * Sets FolioArchive's static _persistenceManager from the object graph; attach resolves the
 * binding and must run before inject, and FolioArchive.getDao needs inject to have run.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * {@link StaticInjection} for {@link FolioArchive}
 */
public final class FolioArchive$$StaticInjection extends StaticInjection {

	private Binding<PersistenceManager> _persistenceManager;

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.prilano.sport.persistence.PersistenceManager", FolioArchive.class);
	}

	@Override
	public void inject() {
		FolioArchive._persistenceManager = _persistenceManager.get();
	}

}
