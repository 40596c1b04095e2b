package com.prilano.sport.library.preview;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class responsible for accepting requests for folio previews, checking with various sources
 * for those previews, returning those previews when they are found, and caching found previews
 * after configured.
 */

@Singleton
public class FolioPreviewProvider {
    
    /**
     * This inner class allows to keep track of the final result obtained from the callable
     * and have this class keep the only reference to it.
     *
     */
    
    static class RequestCallable implements Callable<RefCountedBitmap> {
        /**
         * The result bitmap for the preview request.
         * Volatile because it could be read from the callable's thread or from a different thread that sets the final result.
         */
        private volatile RefCountedBitmap _refCountedBitmap = null;
        
        /**
         * Provides the result for this callable.
         * 
         * @see java.util.concurrent.Callable#call()
         */
        
        @Override
        public RefCountedBitmap call() throws Exception {
            // Returns null until setFinalResult has been called, so the owning future must only be
            // run after the result has been stored.
            return _refCountedBitmap;
        }
        
        /**
         * Sets the final result for this callable.
         * 
         * @param refCountedBitmap
         */
        public void setFinalResult(RefCountedBitmap refCountedBitmap) {
            // The write is volatile so the thread that later runs the future sees this value in
            // call().
            _refCountedBitmap = refCountedBitmap;
        }
    }
    
    /**
     * This class is the key class that identifies all requests for previews to the provider and allows
     * them to await the results.
     *
     */
    
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {
        /**
         * The descriptor describing the folio and version for which this request is trying
         * to obtain the preview. It also holds the dimensions of the requested image.
         */
        private final PreviewDescriptor _descriptor;
        
        /**
         * The callable which was constructed along with the request future.
         */
        private volatile RequestCallable _callable = null;
        
        /**
         * The priority assigned to this request that would hint at how quickly clients need the result.
         */
        private final PreviewLoadPriority _priority;
        
        /**
         * The signal that is triggered when the preview request is completed.
         */
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;
        
        /**
         * Constructor for this request future.
         * 
         * @param callable The callable that will be responsible for returning the request result.
         * @param descriptor The descriptor acts as a key for this request.
         * @param priority The priority of this request.
         * @param signalFactory Used to create a signal that can be dispatched on completion of the request.
         */
        RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority, SignalFactory signalFactory) {
            // The callable is also kept here because FutureTask exposes no way to hand a result to
            // the callable it wraps.
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }
        
        /**
         * Sets the final result for this request and runs the future so that it completes with that result.
         * 
         * @param result
         */
        public void setFinalResult(RefCountedBitmap result) {
            // Order matters: the result must be stored before run(), because run() invokes call()
            // once and completes the future with whatever it returns.
            _callable.setFinalResult(result);
            // FutureTask runs at most once, so a second call leaves the first result in place and
            // a cancelled future stays cancelled.
            run();
            // Dropping the callable here means the future's own completed value holds the only
            // reference to the bitmap; a later call would throw NullPointerException.
            _callable = null;
        }
        
        /**
         * Gets the load priority for this request.
         * 
         * @return
         */
        
        public PreviewLoadPriority getPriority() {
            return _priority;
        }
        
        /**
         * Gets the descriptor for this request
         * 
         * @return
         */
        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }
        
        /**
         * Gets the done signal that is triggered when the load completes.
         * 
         * @return
         */
        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }
        
        /**
         * Called when we are done with executing this request. Dispatches the request signal.
         * 
         * @see java.util.concurrent.FutureTask#done()
         */
        
        @Override
        protected void done() {
            // done() runs for normal completion, exceptions and cancellation alike, so listeners
            // must check isCancelled() to tell which case occurred.
            super.done();
            _doneSignal.dispatch(this);
        }
    }
    
    // Dependencies
    
    FolioPreviewProviderDependencyFactory _dependencyFactory;
    
    SignalFactory _signalFactory;
    
    BackgroundExecutor _executor;
    
    // Owned dependencies
    
    /** The cache used for memory storage of preview images */
    private final PreviewCache _memoryCache;
    
    /** The disk cache used as an intermediate storage level between memory and remote sources */
    private final PreviewCache _diskCache;
    
    /** The provider used to actually fetch the resource from a remote source once it's not found in caches */
    private final PreviewProvider _remoteProvider;
    
    /** The scheduler used to manage low-priority and high-priority requests for remote downloads */
    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    
    /** The scheduler used to manage load requests from the disk cache */
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    
    // Prefetching support
    
    /** The list of folios to cache in memory */
    private List<Folio> _foliosToCacheInMemory = null;
    
    /** The list of folios to cache on disk */
    private List<Folio> _foliosToCacheOnDisk = null;
    
    /** The dimensions of the images to cache for this provider */
    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    
    /** The most likely orientation to be used when prioritizing caching */
    private Orientation _highPriorityOrientation = null;
    
    private PreviewPrefetcher _memoryCachePrefetcher;
    private PreviewPrefetcher _diskCachePrefetcher;
    
    // Handlers for cache and request maintenance
    /**
     * This handler is responsible for cleaning up data structures and caching data related to the completion
     * of the fulfiller. 
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
        // Runs on whatever thread completes the fulfiller, so it must touch only concurrent
        // structures or hold the provider lock.
        @Override
        public void onDispatch(RequestFulfiller.Result result) {
            // Remove ourselves from all listeners
            final RequestFulfiller fulfiller = result.fulfiller;
            // The descriptor is read before anything is removed because it is the key for the map
            // entry below.
            final PreviewDescriptor descriptor = fulfiller.getDescriptor();
            // Removing the handler stops the fulfiller from keeping this provider alive after it
            // finishes.
            fulfiller.getDoneSignal().remove(this);
            // The two-argument remove deletes the entry only if it still maps to this fulfiller,
            // so a newer fulfiller for the same descriptor is not evicted.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);
            
            // See whether we need to cache this result
            final RefCountedBitmap previewBitmap = result.previewBitmap;
            // A null bitmap means nothing was found, so there is nothing to cache.
            if (previewBitmap != null) {
                // Retain the bitmap reference in case we have to use it for caching
                previewBitmap.retain();
                
                // While synchronized, check if we even need to cache this still
                synchronized (FolioPreviewProvider.this) {
                    // If our descriptor does not match the current configuration, then we won't be caching
                    if (descriptorMatchesCurrentConfiguration(descriptor)) {
                        // Cache in memory
                        if (   _foliosToCacheInMemory != null
                            && _foliosToCacheInMemory.contains(descriptor.folio)) {
                            // cacheInBackgroundThread takes its own retain, so the bitmap stays
                            // valid after the release at the end of this handler.
                            cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
                        }
                        // Cache on disk
                        if (   _foliosToCacheOnDisk != null
                            && _foliosToCacheOnDisk.contains(descriptor.folio)) {
                            // A folio in both lists is written to both caches, each task holding a
                            // separate reference.
                            cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                        }
                    }
                }
                // Release our reference to the bitmap
                previewBitmap.release();
            }
        }
    };
    
    /**
     * This handler cleans up any structures related to the request that just completed.
     * We only need to worry here about cancelled requests, since the fulfiller handles the completed ones.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
        // Every submitted future has this handler, so it also fires for completed futures; those
        // are ignored here.
        @Override
        public void onDispatch(RequestFuture futureToClean) {
            // If we have a cancelled task, find the fulfiller for its descriptor and remove it from
            // the fulfiller so it won't be carrying an unnecessary future.
            if (futureToClean.isCancelled()) {
                // A null lookup means the fulfiller has already finished and removed itself, so
                // there is nothing to detach.
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(futureToClean.getDescriptor());
                if (fulfiller != null) {
                    // We found the fulfiller, now we can remove ourselves.
                    // Note that this could fail because the fulfiller completed between the get and now.
                    // This is OK because the fulfiller's done state would have been already handled by our
                    // fulfiller done handler.
                    fulfiller.removeRequestFuture(futureToClean);
                }
            }
        }
    };
    
    /** The map used to match futures up to fulfillers that we have worked on in the past */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();
    
    @Inject
    /**
     * Constructor. Creates the required dependencies and owned objects for this class.
     * 
     * @param dependencyFactory
     * @param signalFactory
     * @param executor
     */
    
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory,
                         SignalFactory signalFactory,
                         BackgroundExecutor executor) {
        // Store dependencies
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = executor;
        
        // Get / create owned dependencies
        _memoryCache = dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();
        // Both schedulers share the one executor with the same concurrency of 2 and allow higher
        // priorities to preempt lower ones.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }
    
    /**
     * Wraps and returns a future callable that can be submitted to this provider in order to obtain the preview result
     * for the requested descriptor.
     * 
     * @param descriptor The descriptor for which we want to obtain a preview.
     * @param priority The priority of the request.
     * @return The fully ready future request that can be submitted.
     */
    
    public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority) {
        // Each future gets its own callable; the future cannot be reused after it completes.
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }
    
    /**
     * Takes a request for a preview and attempts to fulfill it by either finding an existing fulfiller working on the request,
     * or creating a new fulfiller and initiating a new lookup in the caches and other backing sources.
     * Once the fulfiller completes the request, a signal is dispatched from the future and this provider will know that it
     * needs to do some follow up work (caching of the resource or updating prefetch structures).
     * 
     * @param newRequest
     */
    
    public void submit(RequestFuture newRequest) {
        
        // Set up handler for the request's completion
        newRequest.getDoneSignal().add(_requestFutureCleanupHandler);
        
        // Get the descriptor - required for matching
        final PreviewDescriptor newRequestDescriptor = newRequest.getDescriptor();
        
        // Keep trying to match a fulfiller with the new future
        boolean submittedFutureSuccessfully = false;
        // The loop ends only when the future has been attached to a fulfiller that was still
        // running at the moment of attachment.
        RequestFulfiller matchingFulfiller = null;
        
        // Use add until we can add since there is a race condition between the time we "get" a fulfiller and the time that we manage
        // to add to the future. The fulfiller could be already done at that stage. We keep trying until it succeeds.
        while(!submittedFutureSuccessfully) {
            // Try to get a matching fulfiller from the map
            matchingFulfiller = _descriptorToFulfillerMap.get(newRequestDescriptor);
            
            // If there is no matching fulfiller, create a new one and set it up
            if (matchingFulfiller == null) {
                // We need to create and set up our fulfiller
                matchingFulfiller = new RequestFulfiller(newRequestDescriptor,
                        _memoryCache,
                        _diskCache,
                        _remoteProvider,
                        _diskLoadScheduler,
                        _remoteLoadScheduler,
                        _signalFactory);
                // The identity hash tells fulfiller instances apart in logs, since several can
                // exist for one descriptor over time.
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                         android.os.Process.myTid(),
                         newRequestDescriptor,
                         System.identityHashCode(matchingFulfiller));
                
                // Add a handler to take care of caches and structures when the fulfiller completes
                matchingFulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                
                // Attempt to add the new fulfiller to the map. Someone else may have gotten there first, so we might have to start again
                RequestFulfiller existingFulfiller = _descriptorToFulfillerMap.putIfAbsent(newRequestDescriptor, matchingFulfiller);
                
                // If we weren't able to add our fulfiller, then the one that we have is obsolete
                if (existingFulfiller != null) {
                    // putIfAbsent returned the existing fulfiller; the new one is discarded before
                    // it was ever started, and the next pass uses the one in the map.
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                             "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                             android.os.Process.myTid(),
                             newRequestDescriptor,
                             System.identityHashCode(existingFulfiller));
                    // We need to clean up our handler before letting the fulfiller go
                    matchingFulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                    // A new fulfiller is not added to the map, so the next pass does not reuse the
                    // obsolete instance.
                    matchingFulfiller = null;
                    continue;
                }
            } else {
                // The existing fulfiller may finish before addRequestFuture runs, which the check
                // below handles.
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                         "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                         android.os.Process.myTid(),
                         newRequestDescriptor,
                         System.identityHashCode(matchingFulfiller));
            }
            // Let's try to add our request future to the fulfiller
            submittedFutureSuccessfully = matchingFulfiller.addRequestFuture(newRequest);
            // Check if future was added successfully
            if (!submittedFutureSuccessfully) {
                // We could not successfully add the future, so start everything over again with a new search
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                         "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                         android.os.Process.myTid(),
                         newRequestDescriptor,
                         System.identityHashCode(matchingFulfiller));
                // This also removes the done handler from a fulfiller found in the map; its done
                // handling has already run, since it reported itself finished.
                matchingFulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                matchingFulfiller = null;
                continue;
            }
            // Success! Break out of the while loop.
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
                     "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                     android.os.Process.myTid(),
                     newRequestDescriptor,
                     System.identityHashCode(matchingFulfiller));
            // The cleanup handler added at the start stays attached on every path, so a later
            // cancellation is still routed to the fulfiller.
            break;
        }
    }
    
    /* Public prefetching interface */
    
    /**
     * Sets the orientation that is most likely used by the clients. Both prefetchers are recreated so that they
     * use this orientation when generating priorities.
     *  
     * @param orientation The orientation that has the highest probability of being used.
     */
    
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
        // Store the new orientation
        _highPriorityOrientation = orientation;
        // Reset both prefetchers so that they use the new orientation when generating priorities
        resetBothPrefetchers();
    }
    
    /**
     * Allows consumers of the provider to set the portrait dimension, which provides a scaling by width of the images.
     * 
     * @param portraitWidth
     */
    
    public synchronized void setPortraitWidthToCache(int portraitWidth) {
        // Set the value
       if (_portraitWidth == 0) {
            // Both branches do the same thing: the width is stored and the prefetchers are reset
            // whenever the value is unset or changes, and passing the current value does nothing.
            _portraitWidth = portraitWidth;
            resetBothPrefetchers();
        } else if (_portraitWidth != portraitWidth) {
            _portraitWidth = portraitWidth;
            resetBothPrefetchers();
        }
    }
    
    /**
     * Sets the list of folios for which we are interested in caching in memory.
     * This call will clobber and replace whatever other list of folios we might have had in memory previously.
     * Passing in an empty list will stop any active caching that we might have going on.
     * 
     * @param folios The folios that we are interested in caching.
     */
    
    public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
        // The caller's list is wrapped rather than copied, so later changes made through the
        // caller's own reference bypass this synchronization.
        _foliosToCacheInMemory = Collections.synchronizedList(folios);
        // Start the prefetching
        resetMemoryPrefetcher();
    }
    
    /**
     * Sets the list of folios for which we are interested in caching on disk.
     * This call will clobber and replace whatever other list of folios we might have had on disk previously.
     * Passing in an empty list will stop any active caching that we might have going on.
     * 
     * @param folios The folios that we are interested in caching.
     */
    
    public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
        // An empty list stores a non-null empty wrapper; resetDiskPrefetcher then cancels the old
        // prefetcher and starts no new one.
        _foliosToCacheOnDisk = Collections.synchronizedList(folios);
        // Start the prefetching
        resetDiskPrefetcher();
    }
    
    /**
     * Stops any active caching that we may have going on and cancels the prefetchers.
     * Will also clear the memory cache of old items in order to make room for new items.
     */
    
    public synchronized void stopCachingAndClearMemoryCache() {
        // We want to clear our list of folios to cache in memory.
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        // Cancel any existing prefetcher tasks for memory and disk
        if (_memoryCachePrefetcher != null) {
            // The disk folio list is kept, so disk caching resumes on the next reset of the disk
            // prefetcher.
            _memoryCachePrefetcher.cancel();
        }
        if (_diskCachePrefetcher != null) {
            // Fulfillers that are already running can still write to disk through the done
            // handler, since the disk list is unchanged.
            _diskCachePrefetcher.cancel();
        }
        // Clear the memory cache
        try {
            // Trimming against the empty list just set; if interrupted, the method returns without
            // restoring the interrupt flag.
            _memoryCache.trimCache(_foliosToCacheInMemory);
        } catch (InterruptedException e) {
            // Just return if we were interrupted.
            return;
        }
    }
    
    /**
     * Cancels and recreates the memory prefetcher using the most recent information provided.
     * Once it's recreated, it will form a new prefetcher task and start that task.
     */
    
    private synchronized void resetMemoryPrefetcher() {
        // Cancel any existing memory cache prefetcher
        if (_memoryCachePrefetcher != null) {
            // A cancelled prefetcher is kept in the field if no new one is created, so cancel()
            // may be called on it again.
            _memoryCachePrefetcher.cancel();
        }
        // Start a new memory cache prefetcher if we have folio list, a width and high priority orientation
        if (   _highPriorityOrientation != null
            && _foliosToCacheInMemory != null
            && !_foliosToCacheInMemory.isEmpty()
            && (_portraitWidth > 0 || _landscapeWidth > 0)) {
            // The provider passes itself in, so the prefetcher's requests go through submit() and
            // share fulfillers with client requests.
            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_memoryCache,
                                                                                this,
                                                                                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                                                                                _portraitWidth,
                                                                                _landscapeWidth,
                                                                                _foliosToCacheInMemory,
                                                                                _highPriorityOrientation);
            // start() is called while holding the provider lock.
            _memoryCachePrefetcher.start();
        }
    }
    
    /**
     * Cancels and recreates the disk prefetcher using the most recent information provided.
     * Once it's recreated, it will form a new prefetcher task and start that task.
     */
    
    private synchronized void resetDiskPrefetcher() {
        // Cancel any existing disk cache prefetcher
        if (_diskCachePrefetcher != null) {
            // Cancelling first guarantees that at most one disk prefetcher is running at a time.
            _diskCachePrefetcher.cancel();
        }
        // Start a new disk cache prefetcher if we have folio list, a width and high priority orientation
        if (   _highPriorityOrientation != null
            && _foliosToCacheOnDisk != null
            && !_foliosToCacheOnDisk.isEmpty()
            && (_portraitWidth > 0 || _landscapeWidth > 0)) { 
            // The disk prefetcher receives the live synchronized list; it is not copied.
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_diskCache,
                                                                              this,
                                                                              new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                                                                              _portraitWidth,
                                                                              _landscapeWidth,
                                                                              _foliosToCacheOnDisk,
                                                                              _highPriorityOrientation);
            // No prefetcher starts until an orientation, a non-empty list and at least one
            // positive width are all set.
            _diskCachePrefetcher.start();
        }
    }
    /**
     * Recreates and restarts both the disk and memory prefetchers. Useful when either one of the priority orientation or
     * the portrait width changes.
     */
    
    private synchronized void resetBothPrefetchers() {
        // Reconfigure the memory prefetcher
        resetMemoryPrefetcher();
        // Reconfigure the disk prefetcher
        resetDiskPrefetcher();
    }
    
    /**
     * Checks whether the current scaled portrait and landscape widths match those referred to in the descriptor
     * based on the descriptor's orientation. If they match, then the method returns <code>true</code>, otherwise
     * the method returns <code>false</code>.
     * 
     * @param descriptor The descriptor that should be compared to the current configuration for this provider.
     * @return <code>true</code> if the descriptor has an orientation that matches dimensions that belong to
     * the currently configured portrait or landscape widths. <code>false</code> if the descriptor orientation
     * and dimensions don't match the currently configured width.
     */
    
    private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
        // With _landscapeWidth still 0, a landscape descriptor matches only if its width is also
        // 0, so in practice only portrait results are cached.
        return (    descriptor.orientation == Orientation.PORTRAIT
                 && descriptor.dimensions.width == _portraitWidth)
            || (   descriptor.orientation == Orientation.LANDSCAPE
                && descriptor.dimensions.width == _landscapeWidth);
    }
    
    /**
     * Caches the passed in bitmap in the passed in cache in a background thread.
     * The bitmap's reference count is incremented prior to submission to a background thread, and afterwards the retain count
     * is reduced by the task once the task is complete.
     * 
     * @param refCountedBitmap The bitmap to cache back in the cache
     * @param descriptor The descriptor of this preview image
     * @param cache The cache to use to cache the image back
     */
    
    private synchronized void cacheInBackgroundThread(final RefCountedBitmap refCountedBitmap,
                                                      final PreviewDescriptor descriptor,
                                                      final PreviewCache cache) {
        // Retain our bitmap once while we cache it
        refCountedBitmap.retain();
        // Execute the caching in a background thread
        _executor.execute(
            new FutureTask<Void>(new Callable<Void>() {
                // Runs on an executor thread, so the cache implementation must tolerate concurrent
                // calls from both caches and several results.
                @Override
                public Void call() throws Exception {
                    // An exception here is captured by the FutureTask and not rethrown, so a
                    // failed write is silently dropped.
                    cache.cachePreview(refCountedBitmap, descriptor);
                    // No value is returned; the task exists only for its side effect.
                    return null;
                }
            }) {
                // done() also runs on failure or cancellation, so the retain taken above is always
                // matched by exactly one release.
                @Override
                protected void done() {
                    // Release when we are done
                    refCountedBitmap.release();
                }
            }
        );
    }
    
}
