/*
 * Dagger binding that both builds and member-injects FullscreenVideoActivity. attach looks up the
 * three dependency bindings through the Linker, and getDependencies reports them as injection-time
 * dependencies. get constructs a new activity and fills it through injectMembers. Both use the
 * bindings stored by attach, so attach has to run first.
 */
package com.prilano.sport.content.overlays;

import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.prilano.sport.content.overlays.FullscreenVideoActivity}.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
		implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
	private Binding<FolioViewModel> _folioViewModel;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<DpsActivity> _dpsActivity;

	public FullscreenVideoActivity$$InjectAdapter() {
		// The false argument marks the binding as not singleton, so each get call creates a fresh
		// activity.
		super("com.prilano.sport.content.overlays.FullscreenVideoActivity",
				"members/com.prilano.sport.content.overlays."
						+ "FullscreenVideoActivity",
				false, FullscreenVideoActivity.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
				"com.prilano.sport.folioview.model.FolioViewModel",
				FullscreenVideoActivity.class);
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
				"com.prilano.sport.utils.DeviceUtils",
				FullscreenVideoActivity.class);
		// The members/ key requests DpsActivity's members injector rather than a provider of a
		// DpsActivity instance.
		_dpsActivity = (Binding<DpsActivity>) linker.requestBinding(
				"members/com.prilano.sport.utils.DpsActivity",
				FullscreenVideoActivity.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectBindings) {
		injectBindings.add(_folioViewModel);
		injectBindings.add(_deviceUtils);
		injectBindings.add(_dpsActivity);
	}

	@Override
	public FullscreenVideoActivity get() {
		FullscreenVideoActivity result = new FullscreenVideoActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(FullscreenVideoActivity object) {
		object._folioViewModel = _folioViewModel.get();
		object._deviceUtils = _deviceUtils.get();
		// Fields declared in the superclass are injected into this same object by the superclass's
		// members binding.
		_dpsActivity.injectMembers(object);
	}
}
