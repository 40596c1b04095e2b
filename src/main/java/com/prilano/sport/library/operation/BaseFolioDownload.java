/*
 * Downloads a folio as a queue of sections, running as an Operation that can be paused, suspended,
 * cancelled and resumed, and stored through ORMLite. doWork drives the process: it checks the
 * network and folio, fixes the installed version and volume, and queues the sections. It then
 * loops, running preDownload until it completes (the entitlement, quota, manifest, metadata and
 * disk checks run in parallel), then processQueue, and waits on _workLock until doMoreWork is
 * signalled by a finished section, resume or cancel. Section downloads report back through
 * _progressHandler and _doneHandler, which add their bytes to this download's progress and move
 * sections out of the active set or back into the queue. The queue and the active set are
 * serialized into _serializedPersistenceData on each persist and rebuilt lazily the first time
 * either one is read.
 */
package com.prilano.sport.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.distribution.EntitlementVerificationResponse;
import com.prilano.sport.foliomodel.parser.FolioXmlReader;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.library.operation.exceptions.FolioDownloadException;
import com.prilano.sport.library.operation.exceptions.ManifestRetrievalFailedException;
import com.prilano.sport.library.operation.exceptions.MetadataRetrievalFailedException;
import com.prilano.sport.library.operation.exceptions.NetworkUnavailableException;
import com.prilano.sport.library.operation.exceptions.OperationException;
import com.prilano.sport.library.operation.exceptions.SectionDownloadException;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Section;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.persistence.Persistable;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.persistence.PostConstruct;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.AlertUtils;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.NotificationHelper;
import com.prilano.sport.utils.PreferencesService;
import com.prilano.sport.utils.StorageLocation;
import com.prilano.sport.utils.StorageUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.factories.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This is an operation that handles downloading a folio section by section and
 * persisting its queue of sections.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct {

    /*---- Private and Protected Fields ----*/

    protected EntitlementVerificationResponse _entitlementResponse;

    /**
     * ORMLite stores only the folio's id in this column, so after a row is loaded this object may
     * carry little more than that id until _getFolio queries the full folio.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;

    /**
     * Holds the two section collections. persist writes this text and
     * loadSerializedPersistenceData reads it back by Base64-decoding it.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    /**
     * Set to true before the persisted data is read, so each instance reads it at most once, even
     * when the read fails.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Sections waiting to start, ordered by Section's natural ordering; addSection and
     * processQueue synchronize on this queue while adding or polling.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Sections whose download is in progress. The capacity is one, and processQueue adds a section
     * only while this is empty, so at most one section downloads at a time.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1); // TODO user preference for limiting flow
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * The last progress snapshot seen from each section operation; _progressHandler subtracts it
     * from the newest progress to get the bytes added since the previous dispatch.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress
            = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

    /**
     * Saved in serialized form with the row. It is set by _doneHandler or the network handler,
     * cleared by resume, and rethrown by checkForFailure.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;
    /**
     * doWork waits on this lock, and doMoreWork and cancel notify it; _moreWorkPending records a
     * signal that arrives before the wait starts.
     */
    private final Object _workLock = new Object();
    /**
     * Set under _workLock by doMoreWork and cleared by the work loop once it has woken.
     */
    private boolean _moreWorkPending = false;
    /**
     * persist and unpersist both run their database call under this lock on the executor, so a
     * createOrUpdate and a delete for this row never overlap.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Once true, persist does nothing, so a later persist cannot recreate a row that unpersist
     * deleted.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Stays false until preDownloadExtra sets it; resume clears it so the checks run again.
     */
    protected boolean _preDownloadComplete = false;

    /**
     * Held while doWork runs and released in its finally block; it stays null when no WifiManager
     * is available.
     */
    private WifiManager.WifiLock _wifiLock = null;
    private final Object _exceptionLock = new Object();

    /*----- Public Constructor and Initialization Methods -----*/

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Instance dependencies are package-private so that the inject adapter in this package can
     * assign them directly.
     */
    @Inject
    PersistenceUtils _persistenceUtils;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    DownloadManager _downloadManager;
    @Inject
    DistributionService _distributionService;
    @Inject
    NotificationHelper _notificationHelper;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    TrackerService _trackerService;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StorageUtils _storageUtils;
    @Inject
    LoggingService _loggingService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    /**
     * Marks this operation as cancellable, pausable and having determinate progress.
     */
    public BaseFolioDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // A download restored in the CANCELLED state is finished off on the executor: the folio is
        // reset and completion is forced, and forcing completion unpersists the row.
        if (getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(_key);
                    try {
                        triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }

    /*-------- Public Getters and Setters --------*/

    /**
     * This method is part of Operation's Ownership interface.
     * 
     * @return the folio
     */
    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * Sets the folio to download and makes it the owner of this operation;
     * does not persist the model in the database.
     */
    public void setFolio(Folio folio) {
        this._folio = folio;
        // Setting the flag stops _getFolio from later replacing this folio with one queried from
        // the database.
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    /*-------- Public/Protected/Package Getters and Setters --------*/

    @Override
    public FolioDownloadProgress getProgress() {
        // Creating the progress under _progressLock means concurrent first callers all see the
        // same object.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
            }

            return super.getProgress();
        }
    }

    /*-------- Public/Protected Methods --------*/

    /**
     * Adds a section to be downloaded on a background thread. The download
     * process is responsible for setting up the downloader/extractor chain
     *
     * @param section associated with this folio download.
     *
     * @return true if it was successfully added.
     */
    public boolean addSection(Section section) {
        boolean successful = false;

        // A section that is not in this folio, or that the subclass rejects, returns false without
        // changing progress. For example, adding a 2,000-byte section when 10,000 bytes are
        // already requested raises the requested total to 12,000.
        if (_getFolio().getSections().values().contains(section) && shouldDownloadSection(section)) {
            final PriorityBlockingQueue<Section> sectionQueue = _getSectionQueue();
            synchronized (sectionQueue) {
                successful = sectionQueue.add(section);

                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                // Held under the queue lock so that the saved snapshot includes the section just
                // added.
                persistIfStarted();
            }
        }
        return successful;
    }

    /**
     * This is our operation work method.  this code is called on a background
     * thread so you can do local work here.
     * 
     * @throws Throwable
     */
    @Override
    public void doWork() throws Throwable {
        try {
            //place ourselves in the awaiting queue
            _downloadManager.monitor(this);

            synchronized (_isFailureTerminalLock) {
                // Each run starts with failures counted as recoverable.
                _isFailureTerminal = false;
            }

            acquireWifiLock();

            // Notify listeners when the network changes allow us to pause the download
            _networkUtils.monitorNetworkState();
            // The handler can pause this download when the device moves to a metered network.
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

            // Checked before the folio checks, so an offline device reports this exception first;
            // every exception here passes through handleDownloadException and the finally block.
            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }

            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED, "Attempting to downlaod a " + _getFolio() + " that is newer (V" +
                        _getFolio().getTargetViewerVersion() + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }

            // Saves the row before any interruption point, so a download that is paused this early
            // can still be restored.
            persist();

            // potential early suspend/pause
            checkForInterruption(false);

            // we have to set up the folio to have the correct current version
            // before the sections start trying to download so that they use the
            // correct directory. Separated from preDownload so that the
            // _downloadManager can pause a download pre-initialization
             _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

            if (_getFolio().getVolumeId() == null) {
                // If downloading a folio, set the volume of the currently selected storage location. Sections
                // have the same volume as the parent folio so they don't need to be set.
                _getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
            } else {
                // If downloading an update we need to make sure we are downloading to the same volume as the folio.
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
            }

            long time = System.currentTimeMillis();

            // Queue all sections if nothing is queued or active yet
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                // A download restored from persistence keeps its saved queue and active section;
                // all of the folio's sections are queued only when both are empty.
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }

            // Keeps going until preDownload has completed and both the queue and the active set
            // are empty. For example, with sections A and B: one pass activates A and waits, A's
            // done signal wakes the loop, the next pass activates B, and after B finishes both
            // collections are empty and the loop exits.
            while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                // Retried on every pass until it completes; a pause during it leaves
                // _preDownloadComplete false, so the next pass tries again.
                preDownloadIfNecessary();

                // pause() calls are expected here
                try {
                    if (_preDownloadComplete) {
                        processQueue();
                    }
                } catch (PausedException e) {
                    //we are paused and we may as well wait
                }

                // doMoreWork notifies the lock when there is more to do
                if (!_preDownloadComplete || !_getActiveSections().isEmpty()) {
                    synchronized (_workLock) {
                        // The flag guards against spurious wakeups, and against a notify that
                        // arrives before this thread starts waiting.
                        while (!_moreWorkPending) {
                            _workLock.wait();
                        }
                        // Cleared so that the next pass waits for a new signal.
                        _moreWorkPending = false;
                    }
                }

                // A cancel or pause raises here; checkForFailure then rethrows an error stored by
                // a section or by the network handler.
                checkForInterruption();
                checkForFailure();

            }

            postDownload();

            DpsLog.v(DpsLogCategory.DOWNLOAD, //
                    "%s Total Time: %sms", //
                    _getFolio().getId(), //
                    (System.currentTimeMillis() - time));
        } catch(Throwable t) {
            // The throwable is rethrown unchanged after the alert is scheduled, so the caller of
            // doWork sees the original failure.
            handleDownloadException(t);
            throw t;
        } finally {
            // Just in case
            releaseWifiLock();

            // Stop listening for network changes
            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            // Runs on every exit path, so the handler added above does not outlive this run.
            _networkUtils.stopMonitoringNetworkState();
        }
    }

    /**
     * Runs preDownload unless it has already completed; a pause during it is tolerated.
     *
     * @throws FolioDownloadException
     * @throws MetadataRetrievalFailedException
     * @throws SectionDownloadException
     * @throws InterruptedException
     * @throws IOException
     */
    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
        // A pause here is swallowed; any other exception ends doWork.
        if (!_preDownloadComplete) {
            try {
                preDownload();
            } catch (PausedException p) {
                //perfectly acceptable;
            }
        }
    }

    private void acquireWifiLock() {
        Context context = MainApplication.getAppContext();
        // With no context or WifiManager, no lock is created, and releaseWifiLock skips the
        // release because _wifiLock is null.
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                // This WifiLock prevents additional WiFi power savings
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());

                // Acquire this WifiLock if needed
                if (!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock() {
        // Release the WifiLock if needed
        if (_wifiLock != null && _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    /**
     * The annotation permits the Long StatFs getters, which are called only behind the SDK check
     * in the requirements task.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException,
                                      SectionDownloadException, PausedException, InterruptedException, IOException {
        // Stays null unless no requested byte total has been recorded yet.
        Long requestedProgress = null;
        // Interruption is checked between each blocking step, so a pause or cancel takes effect
        // between the network calls.
        checkForInterruption(true);

        // verify the download is allowed so we can stop the download if the
        // publisher account is over its limit
        FutureTask<Boolean> downloadAllowedCheck = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return _distributionService.verifyDownloadAllowed();
            }
        });

        FutureTask<EntitlementVerificationResponse> entitlement = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>() {
            @Override
            public EntitlementVerificationResponse call() throws Exception {
                return _distributionService.verifyEntitlement(_getFolio());
            }
        });

        // Started only after the entitlement response has updated the folio, so it reads the
        // updated format version, volume and download size. The exception is returned rather than
        // thrown so that it comes out of get() directly instead of wrapped in an
        // ExecutionException.
        FutureTask<FolioDownloadException> requirements = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>() {
            @Override
            public FolioDownloadException call() throws Exception {
                FolioDownloadException exception;

                // The format version is checked first, then writable storage, then free space; the
                // first failure found is the one returned.
                if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                    exception = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                                "Attempting to download a " + String.valueOf(_folio) + "which format version ("
                                + _folio.getFormatVersion() + ") is smaller than the min version("
                                + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                } else {
                    StorageLocation location = _storageUtils.getLocation(_folio.getVolumeId());
                    if (location == null || !location.canWrite()) {
                        exception = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                                               "External storage is not present! Cannot download content.");
                    } else {
                        StatFs stat = _fileUtils.createStatFs(_getFolio().getRoot().getParent());

                        long downloadableBytes;

                        // On older SDKs the int values are cast to long before multiplying:
                        // 2,000,000 blocks of 4,096 bytes is about 8.2 billion bytes, which
                        // overflows an int. If that free space is below the folio's download size,
                        // NOT_ENOUGH_SPACE_TO_DOWNLOAD is returned.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            downloadableBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
                        } else {
                            downloadableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                        }

                        exception = downloadableBytes < _getFolio().getDownloadSize()
                                ? new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download "
                                + _getFolio()) : null;
                    }
                }

                return exception;
            }
        });

        FutureTask<FolioDescriptor> manifest = getManifestFuture();
        FutureTask<FolioDescriptor> metadata = getMetadataFuture();

        // These four tasks run at once; the requirements task is held back until the entitlement
        // response is in.
        _executor.execute(entitlement);
        _executor.execute(downloadAllowedCheck);
        _executor.execute(manifest);
        _executor.execute(metadata);

        try {
            // Each get() blocks until its task finishes. An exception thrown inside a task reaches
            // this method as the ExecutionException handled below.
            if (downloadAllowedCheck.get()) {
                checkForInterruption(true);
                _entitlementResponse = entitlement.get();

                checkForInterruption(true);
                if (_entitlementResponse == null) {
                    throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
                                                     "The entitlement provided for the " + _getFolio()
                                                             + " does not appear to be valid");
                }

                // Applied before the requirements task starts, so that task sees the descriptor's
                // values.
                _getFolio().updateWith(_key, _entitlementResponse.folioDescriptor);

                _executor.execute(requirements);

                checkForInterruption(true);

                //handle the requirements check exception case
                FolioDownloadException possibleException = requirements.get();
                if (possibleException != null) {
                    throw possibleException;
                }

                // let's update our progress with total bytes and reportable state
                checkForInterruption(true);

                // The total is used only when no requested bytes have been recorded. A resumed
                // download that already recorded 10,000 requested bytes keeps that figure.
                long total = 0;
                for (Section section : _getSectionQueue()) {
                    total += section.getDownloadSize();
                }

                if (getProgress().getTotalRequestedBytes() <= 0) {
                    requestedProgress = total;
                }

                // Sets the total bytes from the folio's download size and moves the state to
                // METADATA.
                updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(), requestedProgress, null, null,
                    null, FolioDownloadProgress.State.METADATA));

                // If we are here, that means that the download has started
                // (or even resumed from a paused state)
                // Let's track this
                trackStartResume();

                // The manifest is awaited only after the start is tracked, so a download that
                // fails here has already counted as started.
                FolioDescriptor manifestDescriptor = manifest.get();
                checkForInterruption(true);

                if (manifestDescriptor == null) {
                    ManifestRetrievalFailedException throwable
                            = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                    trackFailure(throwable);

                    throw throwable;
                }

                _getFolio().updateWith(_key, manifestDescriptor);

                checkForInterruption(true);
                FolioDescriptor metadataDescriptor = metadata.get();
                checkForInterruption(true);

                if (metadataDescriptor == null) {
                    MetadataRetrievalFailedException throwable
                            = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                    trackFailure(throwable);

                    throw throwable;
                }

                _getFolio().updateWith(_key, metadataDescriptor);
            } else {
                // A false result from the quota check lands here.
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                        "It appears that this publisher account has run out of downloads.");
            }
        } catch (ExecutionException ee) {
            Throwable cause = ee.getCause();
            if (cause instanceof IllegalArgumentException) {
                trackFailure(cause);

                throw (IllegalArgumentException) cause;
            } else if (cause instanceof ManifestRetrievalFailedException) {
                trackFailure(cause);

                throw (ManifestRetrievalFailedException) cause;
            } else if (cause instanceof MetadataRetrievalFailedException) {
                trackFailure(cause);

                throw (MetadataRetrievalFailedException) cause;
            } else {
                DpsLog.e(DpsLogCategory.DOWNLOAD, ee, "Caught unexpected pre-download exception");
                // TODO we should probably use a better exception to cover some of these cases
                trackFailure(cause);
                throw new FolioDownloadException(ViewerExceptionCode.UNKNOWN_ERROR,
                        "Pre-download verification failed for " + _getFolio());
            }
        }

        checkForInterruption(true);

        // The folio is saved on the executor; a database error is only logged and does not stop
        // the download.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    _getFolio().persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
            }
        });

        // Runs last, so the completion flag is set only after every check has passed.
        preDownloadExtra();
    }

    /**
     * Subclasses may override this to add steps, but the flag must still end up true, or doWork
     * keeps rerunning preDownload.
     */
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * The task is not started here; preDownload hands it to the executor.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveManifest(_folio);
            }
        });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            @Override
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveMetadata(_folio);
            }
        });
    }

    /**
     * The nonce comes from the entitlement response stored by preDownload. If the server rejects
     * it, the exception is thrown and the folio is not marked installed or viewable.
     */
    protected void postDownload() throws FolioDownloadException {
        updateProgressState(FolioDownloadProgress.State.NONCE);
        if (!_distributionService.sendDownloadComplete(_getFolio(), _entitlementResponse.downloadCompleteNonce)) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
                                             "Failed to send download complete");
        } else {
            updateProgressState(FolioDownloadProgress.State.COMPLETED);
            trackComplete();

            _getFolio().setInstalled(_key, true);
            _getFolio().setViewable(_key, true);
        }
    }

    /**
     * The first part reconnects an already active section to its operation, for example after a
     * resume or a restore from the database. The second part activates a queued section when
     * nothing is active.
     */
    private void processQueue() throws InterruptedException {
        checkForInterruption(true);
        // doWork is the only caller, so there is only one thread
        // manipulating the queues; the lock guards against future change.
        synchronized (this) {
            if (!_getActiveSections().isEmpty()) {
                // we are in the case that we need to
                // start a download on an active section
                for (Section section : _getActiveSections()) {
                    // The section's current operation is null when no download has been created
                    // for it yet.
                    Operation<BaseSectionDownload.Progress> operation = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
                    if (operation == null) {
                        // start from new
                        downloadSection(section);
                    } else if (!operation.isActive()) {
                        // start or resume from paused state
                        watchOperation(section);

                        //Running of changing operations will never block
                        operation.resume();
                    } else {
                        // The operation is already running, so its signals are only watched again.
                        watchOperation(section);
                    }
                }
            }

            // we are in the case that we need to expand
            // the number of active downloads
            while (_getActiveSections().size() < 1) {
                Section section;
                final PriorityBlockingQueue<Section> sectionQueue = _getSectionQueue();
                synchronized (sectionQueue) {
                    section = sectionQueue.poll();
                }

                //don't go any further if there are no more sections to download
                if (section == null) {
                    return;
                }

                // A rejected section has already been polled off the queue and is not put back.
                if(shouldDownloadSection(section)) {
                    _getActiveSections().add(section);

                    Operation<BaseSectionDownload.Progress> operation = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
                    if (operation != null) {
                        // start or resume from paused state
                        watchOperation(section);

                        // Running of changing operations will never block
                        operation.resume();
                    } else {
                        // start from new
                        downloadSection(section);
                    }
                }
            }
        }
        try {
            // Saves the queue and the active set after they change; an error is only logged.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }
    }

    /**
     * processQueue calls this for existing operations but not after downloadSection. Only
     * BaseSectionDownload operations get the handlers; other operations report no progress or
     * completion here.
     */
    protected void watchOperation(Section section) {
        Operation<BaseSectionDownload.Progress> operation = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
        if (operation instanceof BaseSectionDownload) {
            BaseSectionDownload sectionDownload = (BaseSectionDownload) operation;
            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * Wakes up the work loop in doWork.
     */
    private void doMoreWork() {
        // notify rather than notifyAll is enough here because doWork's loop is the only waiter in
        // this class.
        synchronized (_workLock) {
            _moreWorkPending = true;
            _workLock.notify();
        }
    }

    private void updateDownloadProgress(DownloadProgress progress) {
        synchronized (_progressLock) {
            // Takes the total, downloaded, extracted and validated bytes from the given progress,
            // leaves the requested bytes as null and leaves the state unset.
            updateProgress(getProgress().cloneForUpdate(
                progress.getTotalBytes(), null, progress.getBytesDownloaded(), progress.getBytesExtracted(),
                    progress.getBytesValidated(), null));
        }
    }

    protected void updateProgressState(FolioDownloadProgress.State state) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
        }
    }

    protected void updateRequestedBytesProgress(long totalBytes) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, totalBytes, null, null, null, null));
        }
    }

    /**
     * Cancels the operation of each active section, then wakes the work loop so that its
     * interruption check sees the cancelled state. Returns false, and changes nothing, when the
     * superclass refuses.
     */
    @Override
    public boolean cancel() {
        boolean successful = false;

        if (super.cancel()) {
            for (Section section : _getActiveSections()) {
                Operation<BaseSectionDownload.Progress> operation = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.cancel();
                }
            }

            synchronized (_workLock) {
                _moreWorkPending = true;
                _workLock.notifyAll();
                successful = true;
            }
        }

        return successful;
    }

    /**
     * Suspends the operation of every active section.
     */
    @Override
    public boolean suspend() {
        boolean successful = false;

        // Unlike cancel, this does not signal _workLock.
        if (super.suspend()) {
            for (Section section : _getActiveSections()) {
                Operation<BaseSectionDownload.Progress> operation = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.suspend();
                }
            }

            successful = true;
        }

        return successful;
    }

    @Override
    public boolean pause() {
        boolean successful = false;

        // Only track this if we did not pause because of an error
        if (_executionException == null) {
            trackPaused();
        }

        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            for (Section section : _getActiveSections()) {
                Operation<BaseSectionDownload.Progress> operation = (Operation<BaseSectionDownload.Progress>) section.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.pause();
                }
            }

            // Saves the current queue and active set so that the paused state can be restored.
            persistIfStarted();

            successful = true;
        }

        return successful;
    }

    @Override
    public boolean resume() {
        boolean successful = false;

        // Reset download flag before resuming an operation
        _preDownloadComplete = false;
        _executionException = null;

        if (super.resume()) {
            //Active sections resume on process queue
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

            // Notify UI that we are checking for quota
            updateProgress(getProgress().cloneForUpdate(
                            null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));

            persistIfStarted();

            // Wakes the loop, which is waiting because preDownload is no longer complete.
            doMoreWork();

            successful = true;
        }

        return successful;
    }

    /**
     * The work is done on the executor, so this returns before the row is written, and a database
     * error is logged rather than thrown. Collection 0 is the queue and collection 1 is the active
     * set, the order in which loadSerializedPersistenceData reads them back.
     */
    public void persist() throws SQLException {
        // no point attempting to persist if the model is deleted
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
                    ArrayList<Collection<Section>> containedSections
                            = new ArrayList<Collection<Section>>(2);
                    // The getters load any persisted data first, so a persist before the first
                    // read does not overwrite saved state with empty collections.
                    containedSections.add(0, _getSectionQueue());
                    containedSections.add(1, _getActiveSections());

                    try {
                        _serializedPersistenceData
                                = _persistenceUtils.writeObjectCollectionsForPersistence(containedSections);
                    } catch (IOException io) {
                        // If serialization fails, the previous value of _serializedPersistenceData
                        // is kept and written below.
                        DpsLog.e(DpsLogCategory.DOWNLOAD, io,
                                "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
                    }

                    synchronized (_persistenceLock) {
                        try {
                            // The unchecked cast requires the subclass's T to be its own concrete
                            // type.
                            getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet means the delete is scheduled at most once, and every later persist call does
        // nothing.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    /*-------- Protected/Package Methods --------*/

    /**
     * Lazily loads the folio from the database the first time it is needed.
     * 
     * @return the folio for this download
     */
    protected Folio _getFolio() {
        // The first call replaces the id-only folio with the full row. setFolio sets the flag
        // again and makes the folio this operation's owner. If the query fails, the id-only folio
        // is kept and the query is not retried.
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {

                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    @Override
    protected void cleanUp() {
        try {
            // Saves the current state before the folio is reset.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }

        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean forceComplete) throws OperationException {
        super.triggerCompletion(forceComplete);

        // Track if they cancel the download
        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }

        // The row is deleted when completion is forced, when the state is anything other than
        // FAILED, or when the failure is terminal. For example, a FAILED download with a
        // non-terminal failure keeps its row.
        if (forceComplete || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e1) {
                DpsLog.e(DpsLogCategory.DATABASE, e1, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /*----- Private and Protected Helper Methods -----*/

    private void loadSerializedPersistenceData() {
        // With null or empty data both collections stay empty. The stream holds the queue first
        // and the active set second, and each section is looked up by id through Section's DAO.
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true)) {
                try {
                    if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        final byte[] bytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream oins = new ObjectInputStream(new ByteArrayInputStream(bytes));

                        Queryable<Section> sectionQueryable = new Queryable<Section>() {
                            @Override
                            public Section queryForId(String id) throws SQLException {
                                return Section.getDao().queryForId(id);
                            }
                        };

                        _persistenceUtils.readPersistedObjectCollection(oins, _sectionQueue, sectionQueryable);
                        _persistenceUtils.readPersistedObjectCollection(oins, _activeSections, sectionQueryable);

                        // Reached only when both reads succeed.
                        oins.close();
                    }
                } catch (IOException io) {
                    DpsLog.e(DpsLogCategory.DATABASE, io, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /*-------- Protected/Package Abstract Methods --------*/

    protected abstract boolean shouldDownloadSection(Section section);

    /**
     * processQueue calls this for a section that has no operation yet.
     */
    protected abstract void downloadSection(Section section);

    /**
     * Called by _doneHandler after the section's bookkeeping and before the work loop is woken.
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

    /**
     * trackFailure is called from preDownload's failure paths, and trackRecoverableError from
     * checkForFailure.
     */
    protected abstract void trackFailure(Throwable t);

    protected abstract void trackRecoverableError(Throwable t);

    protected abstract void trackPausedByAnotherDownload();

    protected abstract void trackPaused();

    protected abstract void trackStartResume();

    protected abstract void trackComplete();

    protected abstract void trackCancel();

    /*-------- Private Methods --------*/

    /**
     * Shows the user-facing message of a failed download in an alert while the
     * library is the current activity.
     */
    private void handleDownloadException(Throwable t) {
        // Only a ViewerException with a user-facing message produces an alert. The activity is
        // checked twice: before posting, and again on the UI thread before showing. Every
        // throwable raised while doing this is swallowed, so doWork rethrows the original
        // exception unchanged.
        if (t instanceof ViewerException) {
            final ViewerException viewerException = (ViewerException) t;
            if (viewerException.getUserFacingErrorMessage() != null) {
                // Try to get the current activity in which we are going to show the alert
                try {
                    Activity activity = MainApplication.getCurrentActivity();

                    if ((activity instanceof LibraryActivity)
                            && !((LibraryActivity)activity).shouldDisableNativeAlert()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = viewerException.getUserFacingErrorMessage();

                                // Ignore any exceptions during creation of the alert, like WindowManager$BadTokenException
                                try {
                                    AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                                    if (builder != null) {
                                        builder.setMessage(message);
                                        builder.setNegativeButton(R.string.bookListActivityAlertDismiss, null);

                                        AlertDialog alert = builder.create();

                                        // Only show the alert if the library is still the current activity
                                        if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                            alert.show();
                                        }
                                    }
                                } catch (Throwable ex) {
                                }
                            }
                        });
                    }
                } catch (Throwable ex) {
                }
            }
        }
    }

    private void resetProgress() {
        // Downloaded bytes are the bytes already fetched by active section downloads plus the full
        // size of each installed section. For example, an active section at 300 bytes plus
        // installed sections of 2,000 and 500 bytes gives 2,800.
        FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());
        long total = 0;
        for (Section section : _getActiveSections()) {
            // Sections restored from persistence are linked to the folio again before their
            // operations are read.
            section.associateFolio(_getFolio());
            if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                BaseSectionDownload operation = (BaseSectionDownload) section.getCurrentStateChangingOperation();
                BaseSectionDownload.Progress pgs = operation.getProgress();

                //accounts for files in downloading state
                total += pgs.getBytesDownloaded();
                // Seeds the snapshots, so that _progressHandler's first delta for these operations
                // starts from their current bytes instead of zero.
                _operationProgress.put(operation, pgs);
            }
        }

        for (Section section : _getFolio().getSections().values()) {
            //accounts for already downloaded files.
            if (section.isInstalled()) {
                total += section.getDownloadSize();
            }
        }

        progress.setBytesDownloaded(total);

        setProgress(progress);
    }

    protected void persistIfStarted() {
        // Before the operation has started, changes are kept in memory only.
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * This is just a convenience accessor for the folio's mag title product and issue.
     *
     * @return A string where the values are joined by a ':'
     */
    public String getFolioName() {
        return _getFolio().getMagazineTitle() + ": "
                + _getFolio().getProductId() + ": "
                + _getFolio().getIssueId();
    }

    /*-------- Event Handlers --------*/

    /**
     * Triggered when changes in network connectivity occur
     */
    private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(NetworkInfo networkInfo) {
            boolean wifiOnly = _preferencesService.getBoolean(2131296257, false);

            if (!wifiOnly && _networkUtils.isNetworkMetered()) {
                // If we aren't restricted to wifi and are now on a metered network, interrupt
                // the download as legacy downloads did.
                _executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
                // _executionException is set before pause, so pause skips trackPaused, and
                // checkForFailure later rethrows this IOException.
                pause();
            }
        }
    };

    /**
     * Handles progress from each section.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler
            = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        // Synchronized on the handler, so deltas from concurrent dispatches are computed one at a
        // time. For example, with a snapshot of 4,000 downloaded bytes and new progress of 6,500,
        // 2,500 bytes are added. With no snapshot, all bytes reported so far are added.
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            // add the change since the section's last notification to our own progress
            long downloaded = 0;
            long extracted = 0;
            long validated = 0;

            BaseSectionDownload.Progress previousProgress = _operationProgress.get(operation);

            if (previousProgress == null) {
                downloaded = 0;
                extracted = 0;
                validated = 0;
            } else {
                downloaded = previousProgress.getBytesDownloaded();
                extracted = previousProgress.getBytesExtracted();
                validated = previousProgress.getBytesValidated();
            }

            long byteDifference = operation.getProgress().getBytesDownloaded() - downloaded;
            long byteExtractDifference = operation.getProgress().getBytesExtracted() - extracted;
            long byteValidateDifference = operation.getProgress().getBytesValidated() - validated;

            FolioDownloadProgress progress = getProgress().cloneForUpdate(//
                    null, //
                    null, //
                    getProgress().getBytesDownloaded() + byteDifference, //
                    getProgress().getBytesExtracted() + byteExtractDifference,
                    getProgress().getBytesValidated() + byteValidateDifference,
                    null);

            // update our model of the underlying operation
            _operationProgress.put(operation, operation.getProgress().clone());

            if (OperationState.ACTIVE.equals(getState())) {
                // we don't do these updates if we're cancelling or finishing
                updateDownloadProgress(progress);
            }
        }
    };


    /**
     * Handles a finished section download and drives the download on to the
     * next section.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler
            = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            // A later section error overwrites an earlier one; a section that finishes without
            // error leaves the stored value as it is.
            synchronized (_exceptionLock) {
                if (operation.getThrowable() != null) {
                    _executionException = operation.getThrowable();
                }
            }

            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);

            // The section leaves the active set when no error is stored or when its failure is
            // terminal. With a non-terminal error it stays active, and processQueue resumes its
            // operation on a later pass.
            if (operation.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload) operation).getSection());
                _operationProgress.remove(operation);

                if (_executionException != null) {
                    // re-queue the section so it is retried
                    _getSectionQueue().add((Section) operation.getOwner());
                }
            }

            onSectionDownloadDone(operation);
            // Wakes the work loop, which then calls checkForFailure on the stored error.
            doMoreWork();
        }
    };

    private void checkForFailure() throws Throwable {
        // A FAILED state while this thread is still looping is treated as an error of its own.
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have "
                        + "failed but the thread is still executing!");
        }

        // this checks to see if we have a non-pausing exception
        synchronized (_exceptionLock) {
            // Pauses and tracks before throwing; the error stays set until resume clears it.
            if (_executionException != null) {
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }
}
