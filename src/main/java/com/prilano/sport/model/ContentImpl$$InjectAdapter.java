/*
 * Injects the five dependencies of ContentImpl into an existing instance through Dagger's binding
 * API. attach must run first: it asks the Linker for each binding, keyed by the dependency's class
 * name. getDependencies then reports them as members-injection dependencies, and injectMembers
 * reads each binding and assigns the matching package-visible field. The adapter never creates
 * ContentImpl instances itself, because the provide key passed to the superclass is null.
 */
package com.prilano.sport.model;

import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.StorageUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Members Inject Adapter for Content
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<SignalFactory> _signalFactory;
	private Binding<BackgroundExecutor> _executor;
	private Binding<FileUtils> _fileUtils;
	private Binding<StorageUtils> _storageUtils;
	
	public ContentImpl$$InjectAdapter() {
		// A null provide key with a members/ key makes this a members-injection-only binding, and
		// false marks it as not a singleton.
		super(null, "members/com.prilano.sport.model.ContentImpl", false, ContentImpl.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.prilano.sport.persistence.PersistenceManager", ContentImpl.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", ContentImpl.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", ContentImpl.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.prilano.sport.utils.FileUtils", ContentImpl.class);
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.prilano.sport.utils.StorageUtils", ContentImpl.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_storageUtils);
	}

	@Override
	public void injectMembers(ContentImpl t) {
		// If attach has not run, the binding fields are still null and this throws
		// NullPointerException.
		t._persistenceManager = _persistenceManager.get();
		t._signalFactory = _signalFactory.get();
		t._executor = _executor.get();
		t._fileUtils = _fileUtils.get();
		t._storageUtils = _storageUtils.get();
	}
}
