/*
 * Parses every article of one folio on the operation's worker thread, starting with the reader's
 * focused article and moving outward from it. doWork builds a priority queue ordered by
 * WindowThenRemainderOrder, then loops: it polls an article and runs an ArticleParse for each one
 * whose manifest is not loaded. An article that is not installed, or is blocked by another
 * state-changing operation, is parked in _needToBeInstalled with a change handler attached; the
 * handlers later re-queue it and notify _lock, on which the loop waits while the queue is empty. A
 * scroll handler records a new focus index and flags the queue for rebuilding, and cancel and
 * suspend notify _lock so that a waiting loop wakes up.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.model.ScrollPosition;
import com.prilano.sport.signal.ChangeSignalMessage;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * Parse all the articles in a folio.
 */
public class FolioParse extends Operation<FolioParse.Progress> {

    /**
     * Set after construction by FolioParse$$InjectAdapter. parseArticle uses it to create each
     * ArticleParse, so injection must happen before doWork runs.
     */
    @Inject
    OperationFactory _operationFactory;

    /**
     * Guards the replacement of _articleQueue, the _needToReprioritize flag and the wait/notify
     * handshake between the signal handlers, cancel and suspend, and the worker loop.
     */
    private final Object _lock = new Object();

    private final Folio _folio;

    /**
     * Written by the scroll handler under _lock but read by doWork without the lock, for logging
     * and for reprioritizing; volatile makes those unlocked reads see the latest value.
     */
    private volatile int _currentArticleIndex;

    /**
     * Raised by the scroll handler and cleared by the worker loop at the start of its next pass.
     */
    private boolean _needToReprioritize = false;

    /**
     * Null until doWork builds it, and replaced wholesale when it is reprioritized, so the
     * handlers add to it only while holding _lock.
     */
    PriorityBlockingQueue<Article> _articleQueue = null;

    /**
     * Articles that have _changeHandler registered and are waiting to be queued. The loop keeps
     * running while this set is non-empty even after the queue drains, and the finally block
     * detaches every entry left in it.
     */
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

    /**
     * Creates an operation that is not pausable but is cancelable and determinate, owned by the
     * folio. currentArticleIndex may be out of range, because buildPrioritizedArticleList clamps
     * it.
     */
    public FolioParse(final Folio folio, final int currentArticleIndex) {
        super(false);
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;
        _folio = folio;
        _currentArticleIndex = currentArticleIndex;
        setOwner(_folio);
    }

    public String getFolioId() {
        return _folio.getId();
    }

    /**
     * Acts only when the focus index actually changes: it stores the new index and asks the loop
     * to rebuild the queue. A repeated dispatch with the same index does nothing.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {

                @Override
                public void onDispatch(final ChangeSignalMessage<ScrollPosition> msg) {
                    int newActiveArticle = msg.getNewValue().getFocusIndex();
                    synchronized (_lock) {
                        if (_currentArticleIndex != newActiveArticle) {
                            _currentArticleIndex = newActiveArticle;
                            _needToReprioritize = true;
                        }
                    }
                }
            };

    /**
     * Watches each parked article for its isInstalled property becoming true. If a state-changing
     * operation is still attached, queuing waits for that PartDownload's removed signal; otherwise
     * the article is queued, unparked and the worker is woken. Other properties, and changes to
     * false, are ignored.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {

                @Override
                public void onDispatch(final List<PropertyChange<Article>> propertyChanges) {

                    for (PropertyChange<Article> propertyChange : propertyChanges) {
                        if (propertyChange.getPropertyName().equals("isInstalled")) {
                            Article article = propertyChange.getChangedObject();
                            if (article.isInstalled()) {

                                if (article.getCurrentStateChangingOperation() != null) {

                                    // Wait for the running part download to finish before queueing the article
                                    ((PartDownload) article.getCurrentStateChangingOperation()).getRemovedSignal()
                                            .addOnce(_partDownloadDoneHandler);
                                }
                                else {
                                    synchronized (_lock) {
                                        _articleQueue.add(article); // might as well parse it now (we know that it's installed)

                                        /*
                                           Here we remove the handler for this article. Once it is back in the
                                           queue it will be parsed, so there is nothing left to listen for.
                                         */

                                        removeSignalHandler(article);
                                        // A single notify is enough here because the doWork loop
                                        // is the only code that waits on _lock.
                                        _lock.notify(); // in case reader thread is waiting
                                    }
                                }
                            }
                        }
                    }
                }
            };

    /**
     * Fires once per registration, when the blocking part download is removed; the article is that
     * operation's owner. If the article is no longer installed it stays parked with _changeHandler
     * still attached, so a later install can still queue it.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>() {

                @Override
                public void onDispatch(final Operation<PartDownload.Progress> op) {

                    Article article = (Article) op.getOwner();
                    if (article.isInstalled()) {
                        synchronized (_lock) {
                            _articleQueue.add(article);
                            removeSignalHandler(article);
                            _lock.notify(); // in case reader thread is waiting
                        }
                    }
                }
            };

    @Override
    public void doWork() throws Throwable {

        /*
           The articles are parsed in priority order around the current article. Articles that are not yet
           installed get a handler that puts them back into the queue once they are installed, and the thread
           waits while nothing is ready. When the scroll position changes, the queue is re-prioritized around
           the newly focused article.
         */

        final boolean isRightToLeft = _folio.isRightBinding();
        synchronized (_lock) {
            // Returns null when the folio has no articles, which the check below turns into an
            // early return.
            _articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightToLeft);
        }

        if (_articleQueue == null) {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
            return;
        }

        try {
            // Registered only once the queue exists; the finally block always removes it, however
            // the loop ends.
            _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                    "LazyFolios: Starting parse of %d articles, current article index = %d",
                    _articleQueue.size(), _currentArticleIndex);

            // Becomes true once the loop has blocked waiting for a queued article. From then on,
            // reprioritize requests only clear the flag and no longer rebuild the queue.
            boolean waited = false;
            // Continues while anything is queued or any article is still parked. An empty queue
            // with parked articles leads to the wait below.
            while (_articleQueue.isEmpty() == false || _needToBeInstalled.isEmpty() == false) {

                checkForInterruption(true);

                synchronized (_lock) {

                    // Reorder the queue around the newly focused article

                    if (_needToReprioritize) {
                        _needToReprioritize = false;
                        // With at most one queued article, or once the loop has waited, the flag
                        // is just cleared. continue goes back to the loop test without polling.
                        if (waited || _articleQueue.size() <= 1) {
                            continue;
                        }
                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                                "LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
                                _articleQueue.size(), _currentArticleIndex);

                        // Rebuilt under _lock so the handlers cannot add to the old queue while
                        // drainTo empties it into the new one.
                        _articleQueue =
                                reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightToLeft);
                    }
                }

                // poll is thread-safe on PriorityBlockingQueue, so taking the head needs no lock
                // even while handlers are adding.
                Article article = _articleQueue.poll();

                if (article == null) { // nothing ready yet, wait for an article to be queued
                    synchronized (_lock) {
                        // The condition is re-checked after every wakeup. The wait ends when an
                        // article is queued or the state is no longer ACTIVE, which is what the
                        // notify in cancel and suspend relies on.
                        while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE)) {
                            _lock.wait();
                        }
                        waited = true;
                    }
                }
                else if (article.isArticleManifestLoaded() == false) {
                    // Reached only for articles whose manifest is not yet loaded; articles that
                    // are already loaded are polled and dropped without any work.
                    if (article.isInstalled()) {
                        // A parse starts only when no other state-changing operation blocks the
                        // article; otherwise the article is parked until _changeHandler re-queues
                        // it.
                        if (article.isNewStateChangingOperationAllowed()) {
                            parseArticle(article);
                        }
                        else {
                            // add handler for the running state change

                            addSignalHandler(article);

                            // Once the handler is added above, we'll do the check again. If we just missed the
                            // install on the check above, a state-changing operation may have just been submitted.

                            if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {

                                // Note we remove our handler since we'll try the parse ourselves. We got here through
                                // the regular code path - we got an article from the queue that had its manifest not
                                // loaded, and it was installed.

                                removeSignalHandler(article);
                                parseArticle(article);
                            }
                        }
                    }
                    else { // deal with install operation...

                        // Add handler for install operation...

                        addSignalHandler(article);

                        // Once the handler is added above, we'll do the check again. If we just missed the
                        // install on the check above, the install has just been submitted.

                        if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {

                            // Note we remove our handler since we'll try the parse ourselves. We got here through the
                            // regular code path - we got an article from the queue that had its manifest not loaded,
                            // and it was installed.

                            removeSignalHandler(article);
                            parseArticle(article);
                        }
                    }
                }
            }
        }
        catch (Throwable ex) {

            // Cancellation and suspension are only logged here; every throwable is still rethrown
            // to the caller of doWork.
            if (ex instanceof CancellationException) {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
            }
            else if (ex instanceof Operation.SuspensionException) {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
            }
            throw ex;
        }
        finally {
            // The empty-folio return happens before the try, so this cleanup runs only after the
            // handler has been registered.
            _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
            synchronized (_lock) {
                // Detaches every article still parked, so no handler can queue into this finished
                // operation.
                for (Article article : _needToBeInstalled) {
                    article.getChangedSignal().remove(_changeHandler);
                }
                _needToBeInstalled.clear();
            }
        }

        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
    }

    @Override
    public boolean cancel() {

        // Only a successful cancel wakes the loop; the woken wait then re-checks getState and
        // exits.
        if (super.cancel()) {
            synchronized (_lock) {
                _lock.notify();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean suspend() {

        // Like cancel: a successful suspend wakes a waiting loop so it can see that the state is
        // no longer ACTIVE.
        if (super.suspend()) {
            synchronized (_lock) {
                _lock.notify();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the ArticleParse synchronously on this thread and rethrows any failure it stored, which
     * ends doWork. An article whose orientations differ from the folio's also fails the whole
     * operation. Otherwise progress is reported with the parsed article.
     */
    private void parseArticle(Article article) throws Throwable {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(),
                article.getId());
        ArticleParse articleParse = _operationFactory.createArticleParse(article, _folio.isRightBinding());
        articleParse.run();

        Throwable ex = articleParse.getThrowable();
        if (ex != null) {
            throw ex;
        }

        if (_folio.getSupportedOrientations() != article.getOrientations()) {
            throw new IllegalStateException(
                    "Folio contains articles that do not support all of the folio's orientations!");
        }

        updateProgress(new Progress(article));
    }

    /**
     * The set and the signal registration are always updated together, so finally can detach
     * exactly the parked articles.
     */
    private void addSignalHandler(Article article) {
        _needToBeInstalled.add(article);
        article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandler(Article article) {
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);
    }

    /**
     * Returns null for an empty list so doWork can stop early. The starting index is clamped into
     * range: with 10 articles, 12 becomes min(12, 9) = 9 and -1 becomes max(0, -1) = 0. The
     * initial capacity is the article count.
     */
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(
            SignalingList<Article> articles, int initialArticleIndex, boolean isRightToLeft) {
        PriorityBlockingQueue<Article> queue;
        int nArticles = articles.size();
        if (nArticles < 1) {
            queue = null;
        }
        else {
            /*
             * If we have articles, order them as specified by the order based on the initialArticleIndex parameter,
             * while making sure we have a valid initialArticleIndex
             */
            int minArticleIndex = Math.min(initialArticleIndex, nArticles - 1);
            int inBoundsArticleIndex = Math.max(0, minArticleIndex);
            WindowThenRemainderOrder windowThenRemainderOrder = new WindowThenRemainderOrder(inBoundsArticleIndex,
                    isRightToLeft);
            queue = new PriorityBlockingQueue<Article>(nArticles, windowThenRemainderOrder);
            for (int i = 0; i < nArticles; i++) {
                queue.add(articles.get(i));
            }
        }
        return queue;
    }

    /**
     * Moves every entry into a new queue whose comparator centres on the new index. drainTo
     * empties the old queue, so the caller must use the returned queue. The index is used as
     * given, without clamping.
     */
    static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> queue,
            int initialArticleIndex, boolean isRightToLeft) {
        int nArticles = queue.size();
        WindowThenRemainderOrder windowThenRemainderOrder = new WindowThenRemainderOrder(initialArticleIndex,
                isRightToLeft);
        PriorityBlockingQueue<Article> newQueue = new PriorityBlockingQueue<Article>(nArticles, windowThenRemainderOrder);
        queue.drainTo(newQueue);
        return newQueue;
    }

    /**
     * Orders articles around a focus index. The focused article comes first. When the focus is
     * above 0, articles within 3 positions come next. After that, articles ahead of the focus come
     * before those behind it.
     */
    private final static class WindowThenRemainderOrder implements Comparator<Article> {
        final int _initialArticleIndex;
        final boolean _isRightToLeft;

        WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft) {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightToLeft;
        }

        /**
         * Returns a negative value if lhs should be parsed before rhs, otherwise a positive value.
         */
        @Override
        public int compare(Article lhs, Article rhs) {

            // The initial article always comes first

            int articleIndexLhs = lhs.getIndex();
            // lhs is checked first, so when both sides are the focus article, lhs wins with -1.
            if (articleIndexLhs == _initialArticleIndex) {
                return -1;
            }

            int articleIndexRhs = rhs.getIndex();
            if (articleIndexRhs == _initialArticleIndex) {
                return 1;
            }

            int distanceOfLhsFromPriority = Math.abs(articleIndexLhs - _initialArticleIndex);
            int distanceOfRhsFromPriority = Math.abs(articleIndexRhs - _initialArticleIndex);
            boolean ahead = articleIndexLhs > _initialArticleIndex;
            boolean rhsAhead = articleIndexRhs > _initialArticleIndex;

            /*
             * Slightly trickier. If our center window is valid, we want to put things within the window in front of
             * things outside the window.
             */
            if (_initialArticleIndex > 0) {
                // The window applies only when the focus is above 0. At focus 0 every other
                // article is ahead of it, so the rules below decide alone.
                final int WINDOW_SIZE = 3;
                boolean lhsWindow = distanceOfLhsFromPriority <= WINDOW_SIZE;
                boolean rhsWindow = distanceOfRhsFromPriority <= WINDOW_SIZE;
                if (lhsWindow) {
                    if (rhsWindow) {
                        // both lhs and rhs in window
                        if (ahead != rhsAhead) {
                            // Example with focus 5: articles 6 and 4 are both in the window on
                            // opposite sides. Left to right, 6 comes first; right to left, 4 comes
                            // first.
                            if (_isRightToLeft) {
                                // Choose the one 'behind' us for right to left
                                return ahead ? +1 : -1;
                            }
                            else {
                                // Choose the one ahead of us for all other orientations
                                return ahead ? -1 : +1;
                            }
                        }
                        else if (distanceOfLhsFromPriority < distanceOfRhsFromPriority) {
                            // On the same side within the window the nearer article wins, so with
                            // focus 5, article 6 comes before 8.
                            return -1;
                        } else {
                            return +1;
                        }
                    }
                    else {
                        // center window valid, lhs is in window and rhs is not
                        return -1;
                    }
                }
                else if (rhsWindow) {
                    // center window valid, but lhs is not in window and rhs is
                    return +1;
                }
                // else neither lhs nor rhs in window. use default logic below.
            }

            // prioritize things ahead of us over things behind us
            if (ahead) {
                if (rhsAhead) {
                    // they're both ahead of us
                    if (_isRightToLeft) {
                        // Right to left with both ahead, the farther article comes first: with
                        // focus 0, article 9 (distance 9 >= 1) precedes article 1. Left to right,
                        // the nearer one comes first.
                        return (distanceOfLhsFromPriority >= distanceOfRhsFromPriority) ? -1 : +1;
                    }
                    else {
                        if (distanceOfLhsFromPriority < distanceOfRhsFromPriority) return -1;
                        else return +1;
                    }
                }
                else {
                    // rhs is behind us but lhs is ahead
                    return -1;
                }
            }
            else {
                if (rhsAhead) {
                    // lhs is behind us but rhs is ahead
                    return +1;
                }
                else {
                    // neither is ahead of us. distance from current is all that matters
                    if (_isRightToLeft) {
                        // Both behind the focus: right to left puts the farther article first,
                        // left to right the nearer one.
                        return (distanceOfLhsFromPriority >= distanceOfRhsFromPriority) ? -1 : +1;
                    }
                    else {
                        return (distanceOfLhsFromPriority >= distanceOfRhsFromPriority) ? +1 : -1;
                    }
                }
            }
        }
    }

    /**
     * Passed to updateProgress after each successful parse and holds the article that was just
     * parsed.
     */
    public static final class Progress {
        private Article _article;

        Progress(final Article article) {
            _article = article;
        }
    }
}
