package com.prilano.sport.analytics;

import com.prilano.sport.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link com.prilano.sport.analytics.AnalyticsAppStartCloseMonitor}.
 * <p/>
 * Injects any dependencies and sets any fields annotated with @Inject
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor>
        implements Provider<AnalyticsAppStartCloseMonitor>, MembersInjector<AnalyticsAppStartCloseMonitor>
{
    /**
     * Linked in attach; it must run before get or injectMembers, or this field is null.
     */
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public AnalyticsAppStartCloseMonitor$$InjectAdapter()
    {
        // The true argument marks the binding as a singleton, matching the @Singleton on the
        // class. The second key is the members-injection key.
        super("com.prilano.sport.analytics.AnalyticsAppStartCloseMonitor", "members/com.prilano.sport.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker)
    {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.prilano.sport.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
    }

    /**
     * Used internally to retrieve bindings/providers of dependent objects
     * that the provided object depends on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // The dependency is listed as a member binding because it is field-injected, not passed to
        // the constructor.
        injectMembersBindings.add(_sharedPreferencesFactory);
    }

    /**
     * Returns a fully-injected instance of our AnalyticsAppStartCloseMonitor. Constructor-injected
     * constructor fields are injected, as well as any fields annotated
     * with @Inject.
     */
    @Override
    public AnalyticsAppStartCloseMonitor get()
    {
        // Uses the no-argument constructor. The field is filled afterwards, so the constructor
        // must not touch _sharedPreferencesFactory.
        AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields annotated with @Inject
     */
    @Override
    public void injectMembers(AnalyticsAppStartCloseMonitor object)
    {
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }
}
