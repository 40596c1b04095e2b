package com.prilano.sport.content.overlays.binding;

import com.prilano.sport.content.overlays.IOverlayView;
import com.prilano.sport.foliomodel.MatchOverlayBinding;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.signal.Signal;

/**
 * 
 * Interface used to implement all bindable overlays
 * 
 */
public interface IBindableOverlayView extends IOverlayView {

    /*
     * A bindable overlay that subscribes to an event (i.e. onEnable) must send this event to signal the intent of
     * executing the actions bound. The established pipeline model to consume this signal is up to the implementation
     */
    public final class Event {
        /**
         * The overlay that raised the event, so a consumer can find the actions bound to it.
         */
        public IBindableOverlayView                view;
        /**
         * Which bound event fired; actions are matched against this type.
         */
        public OnEventOverlayBinding.Type          type;
    }

    /**
     * Signal on which the view publishes Event instances when one of its subscribed events occurs.
     */
    Signal<Event> getEventSignal();

    /**
     * Request to set a named property on a view from a binding action, carrying the raw string
     * value.
     */
    public final class PropertyChange {
        public IBindableOverlayView                view;
        // Name of the property, must be supported by the view binding action.
        public String                              name;
        // Value to assign, raw string representation
        public String                              value;
    }

    /**
     * @return the change signal to listen for view changes
     */
    Signal<PropertyChange> getPropertyChangeSignal();

    /**
     * Registers all children (if any) in order to allow them to bind their actions
     * 
     * @param bindingService
     */
    void registerChildrenForBinding(OverlayBindingActionService bindingService);

    /**
     * Unregisters all the child elements
     * 
     * @param bindingService
     */
    void unregisterChildrenForBinding(OverlayBindingActionService bindingService);

    /**
     * Called whenever a match is created or removed
     * 
     * @param match
     * @param added
     */
    void handleMatch(MatchOverlayBinding match, boolean added);
}
