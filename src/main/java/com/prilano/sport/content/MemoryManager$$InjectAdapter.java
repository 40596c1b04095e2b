package com.prilano.sport.content;

import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding representing a MembersInjector for a MemoryManager.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager>
    implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> parameter_signalFactory;
private Binding<DeviceUtils> field__deviceUtils;
private Binding<ThreadUtils> field__threadUtils;

  public MemoryManager$$InjectAdapter() {
    super("com.prilano.sport.content.MemoryManager", "members/com.prilano.sport.content.MemoryManager", true, MemoryManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
	// The signal factory is a constructor parameter, so it goes into the get bindings below.
	parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.prilano.sport.signal.SignalFactory", MemoryManager.class);
	field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", MemoryManager.class);
	field__threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  /**
   * Used internally to retrieve bindings/providers for this
   * binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	// getBindings feeds the constructor in get(); injectMembersBindings feeds injectMembers().
	getBindings.add(parameter_signalFactory);
	injectMembersBindings.add(field__deviceUtils);
	injectMembersBindings.add(field__threadUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public MemoryManager get() {
    // The constructor also self-injects via the application graph; the fields are then set again
    // here.
    MemoryManager result = new MemoryManager(parameter_signalFactory.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code MemoryManager}.
   */
  @Override public void injectMembers(MemoryManager object) {
    object._deviceUtils = field__deviceUtils.get();
    object._threadUtils = field__threadUtils.get();
  }
}
