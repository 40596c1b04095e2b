/*
 * Fills a PreviewCache with previews for a list of folios, first in one orientation and then,
 * optionally, in the other. The work runs as a chain of single steps on a BackgroundExecutor.
 * start trims the cache to the folio list, and each step's completion schedules the next: find the
 * next descriptor not yet cached, request it from the FolioPreviewProvider, store the loaded
 * bitmap in the cache, then repeat. Iteration state (iterator, current orientation and the switch
 * flag) is shared across these tasks and read under the instance lock. The done signal fires when
 * the descriptors run out, when a step is cancelled or a lookup fails, or once a scheduling step
 * sees the cancel flag.
 */
package com.prilano.sport.library.preview;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class PreviewPrefetcher {
    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final Collection<Folio> _foliosToCache;
    private final SignalFactory.SignalImpl<Void> _doneSignal;

    /**
     * Set to false by the orientation switch, so the second orientation is walked only once.
     */
    private boolean _shouldCacheOtherOrientation;

    private Orientation _currentOrientationToFetch;
    private Iterator<Folio> _folioIterator;

    /**
     * Being volatile lets cancel skip the lock. The flag is checked only when the next step is
     * scheduled, so a step already running finishes first.
     */
    private volatile boolean _cancelled = false;

    BackgroundExecutor _executor;

    PreviewPrefetcher(
            PreviewCache cache,
            FolioPreviewProvider previewProvider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
            int portraitCacheWidth,
            int landscapeCacheWidth,
            List<Folio> foliosToCache,
            Orientation orientationToCache,
            final SignalFactory signalFactory,
            BackgroundExecutor executor) {

        _cache = cache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;
        _portraitWidth = portraitCacheWidth;
        _landscapeWidth = landscapeCacheWidth;

        _foliosToCache = foliosToCache;
        _currentOrientationToFetch = orientationToCache;

        _doneSignal = signalFactory.createSignal();
        _executor = executor;

        _shouldCacheOtherOrientation = true;
        _folioIterator = foliosToCache.iterator();
    }

    /**
     * Once cancelled, a prefetcher cannot be started. Trimming runs before any loading, so folios
     * missing from the list are released from the cache first.
     */
    public synchronized void start() {
        if(_cancelled) {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

        Callable<Void> trimTask = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        FutureTask<Void> future = new FutureTask<Void>(trimTask) {
            @Override
            protected void done() {
                super.done();
                // isCancelled here refers to the FutureTask, not the prefetcher flag. A trim that
                // threw an exception is not cancelled, so the chain still continues.
                if(!isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };

        _executor.execute(future);
    }

    public void cancel() {
        this._cancelled = true;
    }


    /**
     * Removes itself from the request's signal first, so that signal holds this shared handler
     * only until the request completes.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture requestFuture) {
            requestFuture.getDoneSignal().remove(this);
            if(!requestFuture.isCancelled()) {
                RefCountedBitmap refBitmap = null;
                try {
                    refBitmap = requestFuture.get();
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", requestFuture.getDescriptor());
                } catch (ExecutionException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", requestFuture.getDescriptor());
                }

                // A null result, an interruption or an error all skip this descriptor and move on,
                // so one failed load does not end prefetching.
                if(refBitmap == null) {
                    scheduleGetNextPreviewTask();
                } else {
                    PreviewPrefetcher.this.scheduleCacheTask(refBitmap, requestFuture.getDescriptor());
                }
            } else {
                _doneSignal.dispatch(null);
            }
        }
    };

    private synchronized boolean hasNextDescriptor() {
        // True while the current pass has folios left at a positive width, or while the other pass
        // is still pending with a non-empty list and a positive width. A width of zero or less
        // disables that orientation.
        return (_folioIterator.hasNext() && getCurrentWidth() > 0) || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
    }
    
    /**
     * When the current pass is exhausted, this switches orientation and recurses. The recursion
     * goes at most one level, because the flag is false afterwards. Example: with portrait width
     * 200 and landscape width 0, the result is null once the portrait folios run out.
     */
    private synchronized PreviewDescriptor getNextDescriptor() {
        PreviewDescriptor result = null;
        if(_folioIterator.hasNext() && getCurrentWidth() > 0) {
            result = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        } else if(_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
            switchToOtherOrientation();
            result = getNextDescriptor();
        }

        return result;
    }

    private synchronized void scheduleGetNextPreviewTask() {
        if(_cancelled) {
            _doneSignal.dispatch(null);
            return;
        }

        Callable<PreviewDescriptor> getNextPreviewTask = new Callable<PreviewDescriptor>() {
            @Override
            public PreviewDescriptor call() throws Exception {
                PreviewDescriptor result = null;

                //the first one that's not already loaded. if nothing's found, it'll return null and notify the listener that it's done.
                while(hasNextDescriptor() && !Thread.interrupted()) {
                    PreviewDescriptor descriptor = getNextDescriptor();
                    if(!_cache.isCached(descriptor)) {
                        result = descriptor;
                        break;
                    }
                }

                return result;
            }
        };

        FutureTask<PreviewDescriptor> future = new FutureTask<PreviewDescriptor>(getNextPreviewTask) {
            @Override
            protected void done() {
                super.done();
                synchronized (PreviewPrefetcher.this) {
                    if(!isCancelled()) {
                        PreviewDescriptor descriptor = null;
                        try {
                            descriptor = get();
                        } catch (Exception e) {
                            // A failure here leaves the descriptor null, which falls through to
                            // the done signal.
                            DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! Precaching will stop prematurely.");
                        }

                        if(descriptor != null) {
                            scheduleLoadTask(descriptor);
                        } else {
                            _doneSignal.dispatch(null);
                        }
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            }
        };

        _executor.execute(future);
    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {
        if(_cancelled) {
            _doneSignal.dispatch(null);
            return;
        }

        // Each load gets a fresh priority, so it ranks after earlier prefetches that share the
        // same reason.
        FolioPreviewProvider.RequestFuture refFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
        // The handler is attached before submit, so it is in place before the request can run.
        refFuture.getDoneSignal().add(_loadDoneHandler);
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", Integer.valueOf(android.os.Process.myTid()), descriptor);
        _previewProvider.submit(refFuture);
    }

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
        if(_cancelled) {
            _doneSignal.dispatch(null);
            return;
        }


        // Holds a reference for the cache task's lifetime. cachePreview takes its own, and done
        // releases this one whether caching succeeded or failed.
        bitmap.retain();
        Callable<Void> cacheTask = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                _cache.cachePreview(bitmap, descriptor);
                return null;
            }
        };

        FutureTask<Void> future = new FutureTask<Void>(cacheTask) {
            @Override
            protected void done() {
                super.done();
                bitmap.release();
                if(!isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };

        _executor.execute(future);
    }

    private int getCurrentWidth() {
        return (this._currentOrientationToFetch == Orientation.PORTRAIT) ? _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth() {
        return (this._currentOrientationToFetch == Orientation.PORTRAIT) ? _landscapeWidth : _portraitWidth;
    }

    /**
     * Restarts the iterator at the start of the folio list in the other orientation. A second
     * switch throws.
     */
    private void switchToOtherOrientation() {
        if(!_shouldCacheOtherOrientation) {
            throw new IllegalStateException("Should not cache other orientation!");
        }

        _currentOrientationToFetch = (_currentOrientationToFetch == Orientation.PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        _folioIterator = _foliosToCache.iterator();
        _shouldCacheOtherOrientation = false;
    }
}
