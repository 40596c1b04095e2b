/*
 * Keeps a registry of overlay views keyed by article and overlay id, and wires bindable views into
 * it by adding its handlers to their event and property signals. An event turns each listening
 * OnEventOverlayBinding into an action task, handed to OverlayActionTaskScheduler under the
 * listener's id and the event type. Property changes are cached per registration and pushed to
 * watching views as handleMatch calls. Matching, dispatching and task scheduling stay within one
 * article. Public methods and signal callbacks synchronize on the service, and Java monitors are
 * reentrant. This lets a view publish from inside registerOverlay without deadlocking.
 */
package com.prilano.sport.content.overlays.binding;

import android.view.View;

import com.prilano.sport.content.overlays.IOverlayView;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.BindableOverlay;
import com.prilano.sport.foliomodel.IOverlayBinding;
import com.prilano.sport.foliomodel.MatchOverlayBinding;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Knows the overlay views of the current folio by article and overlay id, so actions can find their
 * targets. Events of bindable views run the OnEvent bindings that listen to them (a binding without
 * target listens to its own overlay) as tasks on a scheduler; property changes are matched against
 * the MatchOverlayBindings that watch them.
 */
@Singleton
public class OverlayBindingActionService {
    /**
     * Handed to the scheduler together with the executor.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = 8;

    private final OverlayActionTaskScheduler _scheduler;
    /**
     * An article maps to its overlays by id, with at most one registration per id; an inner map is
     * removed when its last overlay is unregistered.
     */
    private final Map<Article, Map<String, Registration>> _registrations = new HashMap<Article, Map<String, Registration>>();
    private Folio _currentFolio;

    /**
     * One registered view; it holds the signal handlers, which the signals only reference weakly.
     */
    private final class Registration {
        final Article article;
        final Overlay overlay;
        final View view;
        /** The last value of each property the view has published. */
        final Map<String, String> properties = new HashMap<String, String>();

        final Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
            @Override
            public void onDispatch(IBindableOverlayView.Event event) {
                // Passes the registration as the source, so handlers never need to look the view
                // up again.
                onEvent(Registration.this, event.type);
            }
        };

        final Signal.Handler<IBindableOverlayView.PropertyChange> propertyHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
            @Override
            public void onDispatch(IBindableOverlayView.PropertyChange change) {
                onPropertyChange(Registration.this, change.name, change.value);
            }
        };

        Registration(Article article, Overlay overlay, View view) {
            this.article = article;
            this.overlay = overlay;
            this.view = view;
        }
    }

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        _scheduler = new OverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
    }

    /**
     * A new folio cancels every task and forgets the old folio's overlays.
     */
    public synchronized void setCurrentFolio(Folio folio) {
        // Compared by identity, so setting the same folio again keeps every registration and
        // running task.
        if (folio != _currentFolio) {
            _currentFolio = folio;
            // Tasks are cancelled before the views are detached, so no pending action reaches a
            // view of the old folio.
            _scheduler.cancelAll();
            for (Map<String, Registration> overlays : _registrations.values()) {
                for (Registration registration : overlays.values()) {
                    detach(registration);
                }
            }
            _registrations.clear();
        }
    }

    /**
     * Registering the same view again does nothing; another view for the same overlay replaces it.
     */
    public synchronized void registerOverlay(Article article, Overlay overlay, View view) {
        // Compared by identity; a different view for the same id is unregistered first, which
        // detaches its handlers and cancels its tasks.
        View old = getOverlayById(article, overlay.id);
        if (old == view) {
            return;
        } else if (old != null) {
            unregisterOverlay(article, overlay);
        }
        Map<String, Registration> overlays = _registrations.get(article);
        if (overlays == null) {
            overlays = new HashMap<String, Registration>();
            _registrations.put(article, overlays);
        }

        Registration registration = new Registration(article, overlay, view);
        overlays.put(overlay.id, registration);
        if (view instanceof IBindableOverlayView) {
            IBindableOverlayView bindable = (IBindableOverlayView) view;
            bindable.getEventSignal().add(registration.eventHandler);
            bindable.getPropertyChangeSignal().add(registration.propertyHandler);
            // Brings the new view's matches up to date with what its targets published already.
            for (MatchOverlayBinding match : bindingsOf(overlay, MatchOverlayBinding.class)) {
                // Only targets in the same article are found. For example, if the target has
                // already published "state"="on", the match is told whether valueToMatch equals
                // "on". A target that has not published yet triggers the match when it does.
                Registration target = match.target == null ? null : overlays.get(match.target);
                if (target != null && target.properties.containsKey(match.attributeToMatch)) {
                    bindable.handleMatch(match, equal(match.valueToMatch, target.properties.get(match.attributeToMatch)));
                }
            }
            // Must follow the handler registration: a view that publishes here, as
            // MultiStateOverlayView does, reaches onPropertyChange through the handlers just
            // added.
            bindable.registerChildrenForBinding(this);
        }
    }

    public synchronized void unregisterOverlay(Article article, Overlay overlay) {
        Map<String, Registration> overlays = _registrations.get(article);
        // Unregistering an unknown overlay does nothing.
        Registration registration = overlays == null ? null : overlays.remove(overlay.id);
        if (registration != null) {
            if (overlays.isEmpty()) {
                _registrations.remove(article);
            }
            // Cancels the overlay's scheduled tasks before its handlers are removed.
            _scheduler.cancelTasksById(overlay.id);
            detach(registration);
            if (registration.view instanceof IBindableOverlayView) {
                ((IBindableOverlayView) registration.view).unregisterChildrenForBinding(this);
            }
        }
    }

    public synchronized View getOverlayById(Article article, String overlayId) {
        Map<String, Registration> overlays = _registrations.get(article);
        Registration registration = overlays == null ? null : overlays.get(overlayId);
        return registration == null ? null : registration.view;
    }

    private void detach(Registration registration) {
        if (registration.view instanceof IBindableOverlayView) {
            ((IBindableOverlayView) registration.view).getEventSignal().remove(registration.eventHandler);
            ((IBindableOverlayView) registration.view).getPropertyChangeSignal().remove(registration.propertyHandler);
        }
    }

    /**
     * A repeated event restarts the tasks that the previous one of its kind left running.
     */
    private synchronized void onEvent(Registration source, OnEventOverlayBinding.Type type) {
        // Iterates over a copy, so tasks or matches that register or unregister overlays during
        // dispatch cannot disturb the loop.
        for (Registration listener : registrationsOf(source.article)) {
            // Only views that are IOverlayView can receive an action task.
            if (!(listener.view instanceof IOverlayView)) {
                continue;
            }
            boolean restarted = false;
            for (OnEventOverlayBinding binding : bindingsOf(listener.overlay, OnEventOverlayBinding.class)) {
                // A binding without a target listens to its own overlay's events; otherwise its
                // target id must be the source's overlay id.
                boolean listens = binding.target == null ? listener == source : binding.target.equals(source.overlay.id);
                if (listens && binding.type == type && binding.action != null) {
                    Runnable task = OverlayActionTasks.createTaskForAction(binding.action, (IOverlayView) listener.view, listener.overlay.id, type, this);
                    if (task != null) {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - %s on %s runs the binding of %s", type, source.overlay.id, listener.overlay.id);
                        // Cancelled at most once per listener and event, before its first new
                        // task, so several bindings for the same event on one listener all run
                        // together.
                        if (!restarted) {
                            _scheduler.cancelTasksByIdAndEventType(listener.overlay.id, type);
                            restarted = true;
                        }
                        _scheduler.schedule(task, listener.overlay.id, type);
                    }
                }
            }
        }
    }

    private synchronized void onPropertyChange(Registration source, String name, String value) {
        // Cached even when no one watches, so overlays registered later are brought up to date in
        // registerOverlay.
        source.properties.put(name, value);
        for (Registration listener : registrationsOf(source.article)) {
            if (listener.view instanceof IBindableOverlayView) {
                for (MatchOverlayBinding match : bindingsOf(listener.overlay, MatchOverlayBinding.class)) {
                    // Only matches that watch this source overlay and this property react; the
                    // comparison uses equal(), so a null valueToMatch matches a null value.
                    if (source.overlay.id.equals(match.target) && name.equals(match.attributeToMatch)) {
                        ((IBindableOverlayView) listener.view).handleMatch(match, equal(match.valueToMatch, value));
                    }
                }
            }
        }
    }

    private List<Registration> registrationsOf(Article article) {
        Map<String, Registration> overlays = _registrations.get(article);
        // An article without overlays gives an empty list instead of null.
        return overlays == null ? Collections.<Registration>emptyList() : new ArrayList<Registration>(overlays.values());
    }

    private static <T extends IOverlayBinding> List<T> bindingsOf(Overlay overlay, Class<T> type) {
        List<T> bindings = new ArrayList<T>();
        // Overlays that are not BindableOverlay have no bindings, so the result is empty.
        if (overlay instanceof BindableOverlay) {
            for (IOverlayBinding binding : ((BindableOverlay) overlay).bindings) {
                if (type.isInstance(binding)) {
                    bindings.add(type.cast(binding));
                }
            }
        }
        return bindings;
    }

    private static boolean equal(String a, String b) {
        // Null-safe comparison: two nulls are equal, and a null never equals a non-null string.
        return a == null ? b == null : a.equals(b);
    }
}
