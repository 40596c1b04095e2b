/*
 * Tracks one content item's place relative to the window (exited, outside, far, near or in view),
 * its focus, how ready it is to display and whether anything is hiding its view. A controller
 * drives it through the on* callbacks. Each callback records the new state and location, and the
 * far, near and in-view callbacks also refresh the cached LoadPriority. Changes in ready state and
 * visibility are broadcast through signals built by the SignalFactory passed in. Subclasses extend
 * the callbacks to load and unload the content's view.
 */
package com.prilano.sport.content.delegates;

import android.view.View;

import com.prilano.sport.content.IContent;
import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle
{
    /**
     * Null until the first onFar, onNear or onInView call, and set back to null by onExitFar, so
     * callers of getLoadPriority must handle null.
     */
    protected LoadPriority _loadPriority;
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * Each distinct object here is one reason to keep the view hidden; the view becomes visible
     * again only after every blocker has been removed.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers registered on the ready signal, so one handler is never added to the
     * signal twice and only known handlers are removed from it.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(final IContent content, final LoadPriority.ContentType contentType, final SignalFactory signalFactory)
    {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside()
    {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    @Override
    public void onFar(final int priority, final WindowLocation location)
    {
        _state = LifecycleState.FAR;
        _location = location;
        updateLoadPriority(priority);
    }

    @Override
    public void onNear(final int priority, final WindowLocation location)
    {
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(priority);
    }

    @Override
    public void onInView()
    {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar()
    {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;
        // Drops every ready-to-display listener when the content exits, and clears the mirror set
        // too so that handlers can be registered again later.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus()
    {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState()
    {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation()
    {
        return _location;
    }

    @Override
    public synchronized boolean isFocused()
    {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState state)
    {
        synchronized (_readyState)
        {
            // Listeners hear only real transitions: setting FULL twice dispatches once, and each
            // dispatch passes the content itself rather than the new state.
            if (_readyState != state)
            {
                _readyState = state;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority()
    {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        // Set.add returns false for a handler already present, which keeps repeated registrations
        // from producing repeated dispatches.
        if (_readyToDisplayHandlers.add(handler))
        {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        if (_readyToDisplayHandlers.remove(handler))
        {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState()
    {
        synchronized (_readyState)
        {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker)
    {
        boolean changed = false;
        if (_visibilityBlockers.add(blocker))
        {
            // Only the first blocker hides the view. Adding A returns true and sets INVISIBLE;
            // adding B afterwards, or adding A again, returns false and changes nothing.
            if (_visibilityBlockers.size() == 1)
            {
                setContentVisibility(blocker, View.INVISIBLE);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker)
    {
        boolean changed = false;
        if (_visibilityBlockers.remove(blocker))
        {
            // Only removing the last blocker shows the view. With A and B present, removing A
            // returns false; removing B then returns true and sets VISIBLE.
            if (_visibilityBlockers.isEmpty())
            {
                setContentVisibility(blocker, View.VISIBLE);
                changed = true;
            }
        }
        return changed;
    }

    protected void setContentVisibility(Object blocker, int visibility) {
        _content.getView().setVisibility(visibility);
        // The view's visibility is set before listeners are notified, so handlers see the view
        // already in its new state.
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    protected void updateLoadPriority(final int subPriority)
    {
        // A new LoadPriority is built only when content type, state or sub-priority differs. Two
        // calls of onNear(2, ...) keep the same instance, while a later onInView() replaces it
        // with one for IN_VIEW and sub-priority 0.
        if (_loadPriority == null ||
            _loadPriority.getContentType() != _contentType ||
            _loadPriority.getLifecycleState() != _state ||
            _loadPriority.getSubPriority() != subPriority)
        {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
