package com.prilano.sport.content.overlays.binding;

import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger 1 member injector for OpenLinkActionTask: it resolves the six injected fields from the
 * graph by type name and assigns them when inject(this) runs in the task's constructor.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    super(null, "members/com.prilano.sport.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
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
    // Keys are fully qualified class names; renaming or moving a dependency class needs this
    // string updated to match.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.prilano.sport.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.prilano.sport.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.prilano.sport.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.prilano.sport.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.prilano.sport.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Returns the members that must be linked and attached.
   *
   * @param getBindings the set to add JIT bindings to.
   * @param injectMembersBindings the set to add injectMembers() bindings to.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as member-injection dependencies so the graph links them before injectMembers is
    // called.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects dependencies into an existing instances. This can be used in
   * conjunction with JIT bindings for framework classes.
   *
   * @param object the instance to inject dependencies into.
   */
  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Every field is set before the constructor continues, so _fileUtils and _folioViewModel are
    // ready for uri resolution.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
  }

}
