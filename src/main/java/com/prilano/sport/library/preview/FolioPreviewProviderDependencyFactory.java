package com.prilano.sport.library.preview;

import android.content.Context;

import com.prilano.sport.MainApplication;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.persistence.ApplicationOpenHelper;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is responsible for creating instances of all of the objects needed by the PreviewProvider.
 * Each call creates a new instance of the requested object.
 * Keep in mind that we do refer to a static context for obtaining the cache directory.
 *
 */
@Singleton
public class FolioPreviewProviderDependencyFactory {
    
    // Common dependencies
    
    private final FileUtils _fileUtils;
    
    /**
     * Shared with the prefetchers created below, so all of their signals come from the same
     * factory.
     */
    private final SignalFactory _signalFactory;
    
    /**
     * The same bitmap factory decodes images for both the disk cache and the remote provider.
     */
    private final BitmapFactory _bitmapFactory;
    
    /**
     * Used only by the disk cache for file streams.
     */
    private final StreamFactory _streamFactory;
    
    /**
     * The executor is shared by the disk cache and the prefetchers, and the provider's schedulers
     * use the same type.
     */
    private final BackgroundExecutor _executor;
    
    /**
     * Field-injected after construction, so _helper is null inside the constructor; only call
     * createDiskCache once injection has finished.
     */
    @Inject
    ApplicationOpenHelper _helper;
    
    /**
     * Only the remote provider uses this.
     */
    private final DistributionService _distributionService;

    /**
     * Returns the caching directory.
     * 
     * @return File representation for the caching directory
     */
    
    private final static File getCacheDirectory() {
        // Depends on the static application context, so calling this before the application has
        // been created fails. getDir creates the private directory if it is missing and returns
        // the same path on every call.
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
    }
    
    /**
     * Constructor
     * 
     * @param signalFactory
     * @param executor
     * @param fileUtils
     * @param bitmapFactory
     * @param streamFactory
     * @param distributionService
     */
    
    @Inject
    public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory,
                                                 BackgroundExecutor executor,
                                                 FileUtils fileUtils,
                                                 BitmapFactory bitmapFactory, 
                                                 StreamFactory streamFactory,
                                                 DistributionService distributionService) {
        // Dependencies are stored only; nothing is created until one of the create methods is
        // called.
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }
    
    /**
     * Creates a disk cache instance.
     * 
     * @return A new disk cache instance referring to the file folder and containing a new record manager instance.
     */
    
    public PreviewCache createDiskCache() {
        // Every call makes a new disk cache over the same directory and database helper, so two
        // instances would share files without coordinating.
        PreviewCache diskCache = new DiskPreviewCache(getCacheDirectory(),
                                                      new DiskPreviewCache.RecordManager(_helper),
                                                      _fileUtils,
                                                      _streamFactory,
                                                      _bitmapFactory,
                                                      _executor);
        // The caller owns the returned cache.
        return diskCache;
    }
    
    /**
     * Creates a memory cache instance.
     * 
     * @return
     */
    
    public PreviewCache createMemoryCache() {
        // Unlike the disk cache it needs no dependencies, so every instance starts out empty.
        return new MemoryPreviewCache();
    }
    
    /**
     * Creates a remote provider instance for distributed access to resources.
     * 
     * @return
     */
    
    public PreviewProvider createRemotePreviewProvider() {
        // Each call creates a new remote provider that shares the distribution service.
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }
    
    /**
     * This method returns a new prefetcher instance.
     * 
     * @param previewCache The preview cache instance to use for caching the request. Either memory or disk
     * @param previewProvider The preview provider instance to use for working with this prefetcher
     * @param priorityGenerator The priority generator to use for generating request priorities for fulfillers
     * @param portraitWidth The width of the portrait images to request
     * @param landscapeWidth The width of the landscape images to request
     * @param folios The list of folios to prefetch
     * @param priorityOrientation The orientation to use if making high or low priority requests of our own
     * @return
     */
    
    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache previewCache,
                                                     FolioPreviewProvider previewProvider,
                                                     PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                                                     int portraitWidth,
                                                     int landscapeWidth,
                                                     List<Folio> folios,
                                                     Orientation priorityOrientation) {
        // Create the actual object
        return new PreviewPrefetcher(previewCache,
                                     previewProvider,
                                     priorityGenerator,
                                     portraitWidth,
                                     landscapeWidth,
                                     folios,
                                     priorityOrientation,
                                     _signalFactory,
                                     _executor);
    }
}
