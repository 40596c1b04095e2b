/*
 * Dagger members-injection binding for ArticleViewController. attach asks the linker for six
 * dependency bindings by their fully qualified type keys, getDependencies reports them, and
 * injectMembers copies each binding's instance into the controller's package-private fields.
 * attach must run before the other two methods, because the binding fields are null until it does.
 */
package com.prilano.sport.folioview.controller;

import com.prilano.sport.content.MemoryManager;
import com.prilano.sport.utils.concurrent.ThreadUtils;
import com.prilano.sport.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<ViewFactory> _viewFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<NavigationController> _navController;

    public ArticleViewController$$InjectAdapter() {
        // No provide key, a members-only key and false for singleton mean this binding fills the
        // fields of an existing controller rather than constructing one.
        super(null, "members/com.prilano.sport.folioview.controller.ArticleViewController", false, ArticleViewController.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request names ArticleViewController as the class requiring it, so a missing binding
        // is reported against that class.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.prilano.sport.folioview.controller.ViewControllerFactory", ArticleViewController.class);
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.prilano.sport.utils.factories.ViewFactory", ArticleViewController.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", ArticleViewController.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", ArticleViewController.class);
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.prilano.sport.content.MemoryManager", ArticleViewController.class);
        _navController = (Binding<NavigationController>) linker.requestBinding("com.prilano.sport.folioview.controller.NavigationController", ArticleViewController.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into the members-injection set and none into getBindings, because this
        // adapter only injects fields and never provides instances.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_navController);
    }

    @Override
    public void injectMembers(ArticleViewController object) {
        // Each get() fetches an instance from its linked binding; whether that instance is shared
        // depends on how the binding itself is scoped.
        object._controllerFactory = _controllerFactory.get();
        object._viewFactory = _viewFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._threadUtils = _threadUtils.get();
        object._memoryManager = _memoryManager.get();
        object._navController = _navController.get();
    }
}
