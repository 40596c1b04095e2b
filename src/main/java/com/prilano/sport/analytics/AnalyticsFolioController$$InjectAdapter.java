package com.prilano.sport.analytics;

import com.prilano.sport.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link com.prilano.sport.analytics.AnalyticsFolioController}.
 * <p/>
 * Injects any dependencies and sets any fields annotated with @Inject
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController>
        implements Provider<AnalyticsFolioController>, MembersInjector<AnalyticsFolioController>
{
    /**
     * Both are filled in attach and must be linked before get or injectMembers is used.
     */
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public AnalyticsFolioController$$InjectAdapter()
    {
        // The true argument marks the binding as a singleton. The members key is used for field
        // injection.
        super("com.prilano.sport.analytics.AnalyticsFolioController", "members/com.prilano.sport.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker)
    {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.prilano.sport.analytics.TrackerService", AnalyticsFolioController.class);
    }

    /**
     * Used internally to retrieve bindings/providers of dependent objects
     * that the provided object depends on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both are field dependencies, so they are reported as member bindings and none as
        // constructor bindings.
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    /**
     * Returns a fully-injected instance of our AnalyticsFolioController. Constructor-injected
     * constructor fields are injected, as well as any fields annotated
     * with @Inject.
     */
    @Override
    public AnalyticsFolioController get()
    {
        // The no-argument constructor runs before the fields are injected, so field initializers
        // must not use the injected services.
        AnalyticsFolioController result = new AnalyticsFolioController();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields annotated with @Inject
     */
    @Override
    public void injectMembers(AnalyticsFolioController object)
    {
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
