package com.prilano.sport.content.overlays.binding;

import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger 1 member injector for ParallelActionTask, filling _backgroundExecutor when the task's
 * constructor calls inject(this).
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    super(null, "members/com.prilano.sport.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime
   * according to their dependencies.
   *
   * <p>
   * This method is invoked on all bindings in the dependency graph before
   * {@link #get()}.
   *
   * @param linker the linker used to lookup required {@code Binding}s.
   */
  @Override
  public void attach(Linker linker) {
    // Key must match the BackgroundExecutor class name exactly or linking fails.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Returns the members that must be linked and attached.
   *
   * @param getBindings the set to add JIT bindings to.
   * @param injectMembersBindings the set to add injectMembers() bindings to.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Injects dependencies into an existing instances. This can be used in
   * conjunction with JIT bindings for framework classes.
   *
   * @param object the instance to inject dependencies into.
   */
  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // Must run before run(), which uses the executor for every child action.
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
