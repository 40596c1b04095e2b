package com.prilano.sport.purchasing;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a constructor. Contains containers for a constructor's dependencies, and can use
 * those dependencies to get a fully-injected instance.
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>
        implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
    /**
     * Linked bindings for the two field injections; these stay null until attach() runs.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<LoggingService> _loggingService;

    public PurchasingServiceFactory$$InjectAdapter() {
        // The last two arguments mark this binding as a singleton and name the class that
        // requested it.
        super("com.prilano.sport.purchasing.PurchasingServiceFactory", "members/com.prilano.sport.purchasing.PurchasingServiceFactory", true,
                PurchasingServiceFactory.class);
    }

    /**
     * Requests the bindings for the injected fields from the linker.
     */
    @Override
    public void attach(Linker linker) {
        // The keys must match the fully qualified type names under which these services are bound.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService",
                PurchasingServiceFactory.class);
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.prilano.sport.logging.LoggingService",
                PurchasingServiceFactory.class);
    }

    /**
     * Adds the field dependencies to {@code set1}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
        // Only the second set receives entries, because the dependencies are injected fields and
        // not constructor parameters.
        set1.add(_settingsService);
        set1.add(_loggingService);
    }

    /**
     * Injects and returns a new instance.
     */
    @Override
    public PurchasingServiceFactory get() {
        // The constructor takes no arguments, so fields are only filled in by injectMembers.
        // Calling the constructor directly leaves both services null.
        PurchasingServiceFactory result = new PurchasingServiceFactory();
        injectMembers(result);
        return result;
    }

    /**
     * Injects {@code PurchasingServiceFactory}'s fields. The specified object may be an instance
     * of {@code PurchasingServiceFactory} or one of its subclasses.
     */
    @Override
    public void injectMembers(PurchasingServiceFactory object) {
        object._settingsService = _settingsService.get();
        object._loggingService = _loggingService.get();
    }
}
