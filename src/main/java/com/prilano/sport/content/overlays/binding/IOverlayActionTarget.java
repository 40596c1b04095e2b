package com.prilano.sport.content.overlays.binding;

import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.OverlayAction;

/**
 * Defines an object that can execute an overlay action.
 */
public interface IOverlayActionTarget {

    /**
     * Delegate interface, call when you are done with the execution.
     */
    public interface ExecutionDelegate {
        /**
         * Signals normal completion; a blocking caller waits until this or cancel is called.
         */
        void done();

        /**
         * Signals the action was abandoned; a blocking caller then raises CancellationException
         * and stops its group.
         */
        void cancel();
    }

    /**
     * 
     * @param action
     *            the action to execute
     * @param delegate
     *            the delegate to invoke when the task is complete
     * @param eventType
     *            the event that triggers the current event, useful to know in this context.
     */
    void executeAction(OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);
}
