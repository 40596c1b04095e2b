/*
 * Supplies FolioFactory to Dagger. get builds a new instance and fills its applicationGraph field
 * from the ObjectGraph binding that attach requested. attach must therefore run before get or
 * injectMembers, or the binding is null.
 */
package com.prilano.sport.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
	private Binding<ObjectGraph> applicationGraph;

	public FolioFactory$$InjectAdapter() {
		// true marks the binding as a singleton, matching the @Singleton annotation on
		// FolioFactory.
		super("com.prilano.sport.model.FolioFactory", "members/com.prilano.sport.model.FolioFactory", true, FolioFactory.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(applicationGraph);
	}

	@Override
	public FolioFactory get() {
		FolioFactory factory = new FolioFactory();
		injectMembers(factory);
		return factory;
	}

	@Override
	public void injectMembers(FolioFactory t) {
		t.applicationGraph = applicationGraph.get();
	}
}
