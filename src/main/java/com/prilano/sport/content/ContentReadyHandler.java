/*
 * Tells a listener when every item in a group of content has reached at least a target ready
 * state, and when that stops being true. Each item sits in either a pending set or a ready set,
 * decided by comparing ready-state ordinals. The handler registers itself on each item's lifecycle
 * delegate and re-sorts an item whenever that delegate dispatches. updateContentShown calls
 * onShowContent or onHideContent only when the shown state actually changes. Dispatches from other
 * threads are reposted to the main thread, so the two sets change only there.
 */
package com.prilano.sport.content;

import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.overlays.IOverlayView;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent>
    {
    public interface ContentReadyListener
        {
        public void onShowContent(Object key);

        public void onHideContent(Object key);
        }

    private final Object _key;
    private final ContentReadyListener _listener;
    /**
     * While enabled, each distinct item of _contentList is in exactly one of these sets. While
     * disabled, both sets are empty. Duplicates in the list collapse into one entry.
     */
    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private final ThreadUtils _threadUtils;
    private final List<IContent> _contentList;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * Ready means declared at or after the target state in the enum. Example: with a target
     * ordinal of 2, an item at ordinal 3 is ready and an item at ordinal 1 is pending.
     */
    private final int _readyStateOrdinal;
    private boolean _enabled = true;
    /**
     * Remembers the last notification sent, so the listener is not called twice in a row for the
     * same state.
     */
    private boolean _contentShown = false;

    public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener,
            IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils)
        {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        // With an empty list, nothing is pending, so onShowContent fires from inside this
        // constructor.
        for (IContent content : contentList)
            {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
                {
                _readyContent.add(content);
                }
            else
                {
                _pendingContent.add(content);
                }
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
            }

        updateContentShown();
        }

    public void setEnabled(boolean enabled)
        {
        // Repeating the current value does nothing, which keeps this handler from being registered
        // twice on the same delegates.
        if (_enabled != enabled)
            {
            _enabled = enabled;

            for (IContent content : _contentList)
                {
                if (_enabled)
                    {
                    if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
                        {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                        }
                    else
                        {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                        }
                    // Re-enabling re-sorts every item from its current state, since dispatches
                    // were not tracked while the handler was disabled.
                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                    }
                else
                    {
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    // Disabling sends no notification, and _contentShown keeps its value. If
                    // re-enabling finds the same state, no duplicate onShowContent is sent.
                    _pendingContent.clear();
                    _readyContent.clear();
                    }
                }

            if (_enabled)
                {
                updateContentShown();
                }
            }
        }

    @Override
    public void onDispatch(final IContent content)
        {
        // The reposted runnable calls onDispatch again, and on the main thread that call takes the
        // else branch.
        if (!_threadUtils.isMainThread())
            {
            // handle the dispatch on the main thread
            _threadUtils.runOnUiThread(new Runnable()
                {
                @Override
                public void run()
                    {
                    onDispatch(content);
                    }
                });
            }
        else
            {
            // This drops a dispatch that was queued for the main thread before the handler was
            // disabled.
            if (_enabled)
                {
                IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();
                // The state is read again here, so an item can move from ready back to pending.
                // That makes onHideContent fire if the content was shown.
                if (readyState.ordinal() >= _readyStateOrdinal)
                    {
                    _readyContent.add(content);
                    _pendingContent.remove(content);
                    }
                else
                    {
                    _pendingContent.add(content);
                    _readyContent.remove(content);
                    }
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", 
                    _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), 
                    content.getClass().getSimpleName(), content instanceof IOverlayView ? ((IOverlayView)content).getData().id : null);
                updateContentShown();
                }
            }
        }

    private void updateContentShown()
        {
        // Example: with three items and two ready, one is pending, so shown content is hidden.
        // When the third item reports ready, the pending set empties and onShowContent fires once.
        if (_pendingContent.isEmpty())
            {
            if (!_contentShown)
                {
                _contentShown = true;
                _listener.onShowContent(_key);
                }
            }
        else
            {
            if (_contentShown)
                {
                _contentShown = false;
                _listener.onHideContent(_key);
                }
            }
        }
    }
