/*
 * Dagger members-injection binding for CustomVideoControls. attach asks the linker for the
 * SignalFactory binding, getDependencies reports it as a members dependency, and injectMembers
 * writes its instance into the view's package-private field. attach must run before injectMembers,
 * because the field binding stays null until then.
 */
package com.prilano.sport.content.overlays;

import com.prilano.sport.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CustomVideoControls>} implementation which injects the annotated fields in {@link CustomVideoControls}.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
	private Binding<SignalFactory> _signalFactory;
	
	public CustomVideoControls$$InjectAdapter() {
		// The null provide key makes this binding inject fields into an existing view rather than
		// supply instances, and false marks it as not a singleton.
		super(null, "members/com.prilano.sport.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
	}
	
	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", CustomVideoControls.class);
	}
	
	/** {@inheritDoc} */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// The binding goes into the members set, not getBindings, because it is only used to fill
		// a field.
		injectMembersBindings.add(_signalFactory);
	}
	
	/** {@inheritDoc} */
	@Override
	public void injectMembers(CustomVideoControls object) {
		object._signalFactory = _signalFactory.get();
	}
	
}
