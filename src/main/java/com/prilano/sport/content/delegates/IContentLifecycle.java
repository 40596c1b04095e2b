/*
 * Declares the callbacks through which content is told its distance from the window, its focus and
 * its readiness, plus visibility blockers and ready and visibility signals.
 */
package com.prilano.sport.content.delegates;

import com.prilano.sport.content.IContent;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.signal.Signal;

public interface IContentLifecycle
{
    /**
     * Order matters: delegates compare ordinals, so EXIT_FAR ranks lowest and IN_VIEW highest.
     */
    public enum LifecycleState
    {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW
    }

    public enum ReadyState
    {
        NONE,
        PARTIAL,
        FULL
    }

    void onOutside();

    void onFar(int priority, final WindowLocation location);

    void onNear(int priority, final WindowLocation location);

    void onInView();

    void onExitFar();

    void onFocus();

    void onUnfocus();

    LifecycleState getLifecycleState();

    boolean isFocused();

    void setReadyState(ReadyState state);

    ReadyState getReadyState();

    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Both return true only when the view's visibility actually switched.
     */
    boolean addVisibilityBlocker(Object blocker);
    boolean removeVisibilityBlocker(Object blocker);
    Signal<Integer> getChangingVisibilitySignal();
}
