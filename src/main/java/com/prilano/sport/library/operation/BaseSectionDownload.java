/*
 * Runs the part downloads of one section, two at a time, and keeps its queue in the database row.
 * doWork first fills the queue: from the persisted data, or else from the section's parts that
 * shouldDownloadPart accepts. It then loops: it starts parts from the queue and blocks on
 * _finished until a PartDownload reports done. Each part that is installed leaves the queue, adds
 * its size to _completedBytes and is saved again. Part progress handlers run on the part threads
 * and share the byte counts with the loop under _progressLock. Subclasses supply the DAO, which
 * must store this object as T, and the rule for which parts to download.
 */
package com.prilano.sport.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.operation.exceptions.OperationException;
import com.prilano.sport.library.operation.exceptions.SectionDownloadException;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Content;
import com.prilano.sport.model.FolioPart;
import com.prilano.sport.model.OtherFolioPart;
import com.prilano.sport.model.Section;
import com.prilano.sport.model.vo.DownloadPriority;
import com.prilano.sport.persistence.Persistable;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.persistence.PostConstruct;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one section through PartDownloads, a few at a time, and persists its queue
 * of parts so that a download interrupted by a failure or a restart goes on where it stopped. A part
 * leaves the queue once it is installed.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable, PostConstruct {

    /**
     * Checked in startParts before each new part; a finished download leaves _activeDownloads, so
     * the next pass of the loop fills its slot.
     */
    private static final int MAX_ACTIVE_PARTS = 2;
    /**
     * persist writes the map under these keys and readQueues reads it back under the same keys; a
     * key that no longer matches makes stored rows unreadable, so their queues are built again.
     */
    private static final String QUEUE_KEY = "queue";
    private static final String PRIORITY_KEY = "priority";
    /** Offered to _finished by cancel and suspend so that the work loop wakes up. */
    private static final Object WAKE_UP = new Object();

    /**
     * Static, so the subclasses' static getDao methods can create their DAOs through it.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Turns the queue map into the string stored in _serializedPersistenceData.
     */
    @Inject
    PersistenceUtils _persistenceUtils;
    /**
     * Makes the PartDownload for each part that startParts starts.
     */
    @Inject
    OperationFactory _operationFactory;

    /**
     * Stored as the section's id in the sectionId column.
     */
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;

    /**
     * readQueues decodes this as Base64 of a Java object stream holding the queue map; it is null
     * or empty for a new operation.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    private String _serializedPersistenceData;

    /**
     * Set by setSection or by the first getSection, so the database lookup for the section runs at
     * most once.
     */
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    /**
     * Ensures loadQueues fills the queues only once, from the stored data or from the section.
     */
    private final AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /** Parts still to install, in download order; guarded by itself, as is _priorityParts. */
    private final ArrayList<FolioPart<?>> _queue = new ArrayList<FolioPart<?>>();
    /** The parts the reader needs first; the priority download is done once this is empty. */
    private final ArrayList<FolioPart<?>> _priorityParts = new ArrayList<FolioPart<?>>();
    /**
     * Ensures the signal fires at most once, although checkPriorityDownloadDone runs at the start
     * and after every installed part.
     */
    private final AtomicBoolean _priorityDownloadDone = new AtomicBoolean(false);
    /**
     * Null until postConstruct has run.
     */
    private SignalFactory.SignalImpl<Void> _priorityDownloadDoneSignal;

    /** The running part downloads; pause, resume, cancel and suspend are passed on to them. */
    private final List<PartDownload> _activeDownloads = new ArrayList<PartDownload>();
    /** Part downloads whose work is done, taken in turn by the work loop. */
    private final LinkedBlockingQueue<Object> _finished = new LinkedBlockingQueue<Object>();
    /** Highest downloaded, validated and extracted counts seen per unfinished part (under _progressLock). */
    private final Map<FolioPart<?>, long[]> _partProgress = new HashMap<FolioPart<?>, long[]>();
    /** Bytes of the parts in place: not to download or installed by this operation. */
    private long _completedBytes = 0;

    /**
     * persist and the background delete both run under this lock, so a delete waits for a save in
     * progress, and a later save sees _unpersisted and stops.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Set only by unpersist, and never cleared.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * The section and queues come later, from setSection or from a database row.
     */
    public BaseSectionDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    /**
     * The priority signal exists only after this, so getPriorityDownloadDoneSignal returns null
     * before postConstruct.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        _priorityDownloadDoneSignal = _signalFactory.createSignal();
    }

    public Section getSection() {
        // A row read from the database holds only the section's id until the first call.
        synchronized (_haveLoadedSection) {
            // Only the first caller queries; if the query finds nothing or throws, the section
            // that holds only an id is kept and is not looked up again.
            if (!_haveLoadedSection.getAndSet(true) && _section != null) {
                try {
                    Section section = Section.getDao().queryForId(_section.getLocalStorageId());
                    if (section != null) {
                        _section = section;
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section %s", _section.getLocalStorageId());
                }
            }
        }
        // Null if setSection was never called and no row gave a section.
        return _section;
    }

    /**
     * Sets the section to download and makes it the owner of this operation.
     */
    public void setSection(Section section) {
        _section = section;
        // A section passed in is already complete, so getSection never queries for it.
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    /**
     * Fires once the priority parts of the section are installed.
     */
    public Signal<Void> getPriorityDownloadDoneSignal() {
        return _priorityDownloadDoneSignal;
    }

    /**
     * The first call builds the progress: every part of the section that is not queued counts as
     * done. Example: parts of 100, 200 and 300 bytes with only the 300-byte part queued give 300
     * downloaded, validated and extracted.
     */
    @Override
    public Progress getProgress() {
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                // The queue must be loaded first, or parts still to download would count as done.
                loadQueues();
                Section section = getSection();
                long completed = 0;
                synchronized (_queue) {
                    for (FolioPart<?> part : section.getPartsMap().values()) {
                        if (!_queue.contains(part)) {
                            // Negative sizes count as zero.
                            completed += Math.max(0, part.getDownloadSize());
                        }
                    }
                }
                // The base that partFinished grows and publishProgress adds part counts to.
                _completedBytes = completed;
                setProgress(new Progress(section.getDownloadSize(), section, completed, completed, completed));
            }
            return super.getProgress();
        }
    }

    /**
     * persist and unpersist cast this object to T, so a subclass must name itself as T.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /** Whether the part is to be downloaded by this operation. */
    protected abstract boolean shouldDownloadPart(FolioPart<?> part);

    /**
     * Moves a queued part to the front of the queue so that it is the next to start.
     */
    protected void moveToFront(FolioPart<?> part) {
        // A part that is not queued is ignored. A running part keeps running; the new order only
        // matters for the next part to start.
        loadQueues();
        synchronized (_queue) {
            if (_queue.remove(part)) {
                _queue.add(0, part);
            }
        }
    }

    /**
     * Precondition: setSection was called or the row held a section. The loop ends when no part
     * runs and none can start: the queue is empty, or only parts that failed in this run remain.
     */
    @Override
    protected void doWork() throws Throwable {
        final Section section = getSection();
        if (section == null) {
            throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
        }
        synchronized (_isFailureTerminalLock) {
            // Any throwable other than the collected part failures ends the operation for good;
            // only a part failure below can make the failure recoverable.
            _isFailureTerminal = true;
        }
        // Clears what a former run left behind, such as a WAKE_UP from suspend or downloads from
        // before a resume.
        _finished.clear();
        synchronized (_activeDownloads) {
            _activeDownloads.clear();
        }

        // Reports the bytes already in place, then saves the queue before any part starts.
        updateProgress(getProgress().clone());
        // Saving before any part starts gives a restart a row to go on from.
        persist();
        // Fires the signal at once when the priority parts were already installed in a former run.
        checkPriorityDownloadDone();

        List<Throwable> failures = new ArrayList<Throwable>();
        List<FolioPart<?>> failedParts = new ArrayList<FolioPart<?>>();
        while (true) {
            // Wakes from take because of a WAKE_UP or a finished part, and runs this check on
            // every pass.
            checkForInterruption();
            if (!startParts(failedParts)) {
                // Paused or halted after the check: the next check waits or throws.
                if (wasInterrupted()) {
                    continue;
                }
                // Nothing runs and nothing can start, so the run is over.
                break;
            }
            // Blocks until a part reports done or cancel or suspend offers WAKE_UP; WAKE_UP only
            // sends the loop round to the interruption check.
            Object finished = _finished.take();
            if (finished instanceof PartDownload) {
                partFinished((PartDownload) finished, failures, failedParts);
            }
        }

        if (!failures.isEmpty()) {
            // The failed parts stay queued, so a resume of this operation tries them again.
            ViewerExceptionCode code = SectionDownloadException.getDominantCauseError(failures);
            synchronized (_isFailureTerminalLock) {
                // Example: failures dominated by NETWORK_UNAVAILABLE leave the failure
                // recoverable, so triggerCompletion keeps the row; a dominant code such as
                // NO_FREE_DISK_SPACE makes it terminal.
                _isFailureTerminal = code != ViewerExceptionCode.NETWORK_UNAVAILABLE
                        && code != ViewerExceptionCode.FULFILLMENT_ERROR && code != ViewerExceptionCode.INVALID_MD5;
            }
            // Saves the queue with the failed parts still in it.
            persist();
            throw new SectionDownloadException("Failed to download " + failures.size() + " part(s) of " + section, failures);
        }

        // Reached only when no part failed in this run; the section records the server's version
        // as the one installed.
        section.setInstalledVersion(_key, section.getCurrentServerVersion());
        section.setInstalled(_key, true);
        section.persist();
    }

    /**
     * Starts queued parts until MAX_ACTIVE_PARTS run; parts that failed in this run are skipped.
     *
     * @return whether any part runs
     */
    private boolean startParts(List<FolioPart<?>> failedParts) throws DoubleStartException {
        // Example: with queue [A, B, C] and A running, A is skipped, B starts, and the loop stops
        // before C because two parts run.
        synchronized (_activeDownloads) {
            // Checked under the lock that pause takes, so no part starts after a pause.
            if (wasInterrupted()) {
                // Starts nothing, but reports earlier downloads that still run, so the loop waits
                // for them to report.
                return !_activeDownloads.isEmpty();
            }
            List<FolioPart<?>> candidates;
            synchronized (_queue) {
                // Iterates a copy, so persist and partFinished can change the queue while
                // downloads start.
                candidates = new ArrayList<FolioPart<?>>(_queue);
            }
            for (FolioPart<?> part : candidates) {
                if (_activeDownloads.size() >= MAX_ACTIVE_PARTS) {
                    break;
                }
                if (failedParts.contains(part) || isRunning(part)) {
                    continue;
                }
                PartDownload download = _operationFactory.createPartDownload(part);
                // Both handlers are added before start, so no progress or done signal is missed.
                download.getProgressSignal().add(_partProgressHandler);
                download.getWorkDoneSignal().add(_partDoneHandler);
                _activeDownloads.add(download);
                // The part runs on the same executor as this operation.
                download.start(_executor);
            }
            return !_activeDownloads.isEmpty();
        }
    }

    /**
     * Compares by identity; the caller holds the _activeDownloads lock.
     */
    private boolean isRunning(FolioPart<?> part) {
        for (PartDownload download : _activeDownloads) {
            if (download.getPart() == part) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only on the doWork thread. A completed and installed part leaves both queues and counts
     * fully as done; a failed part is recorded and skipped for the rest of the run. Any other
     * outcome only frees the slot, and the part stays queued.
     */
    private void partFinished(PartDownload download, List<Throwable> failures, List<FolioPart<?>> failedParts) throws SQLException {
        synchronized (_activeDownloads) {
            // A suspended part can report twice.
            if (!_activeDownloads.remove(download)) {
                return;
            }
        }
        // Once the handlers are removed, a late progress signal cannot put counts for this part
        // back into _partProgress.
        download.getProgressSignal().remove(_partProgressHandler);
        download.getWorkDoneSignal().remove(_partDoneHandler);
        FolioPart<?> part = download.getPart();

        if (download.getState() == OperationState.COMPLETED && part.isInstalled()) {
            synchronized (_queue) {
                _queue.remove(part);
                _priorityParts.remove(part);
            }
            synchronized (_progressLock) {
                _partProgress.remove(part);
                // Example: with 300 bytes done and a 200-byte part whose counts were [150, 150,
                // 100], the part's counts are dropped and 500 is published for all three.
                _completedBytes += Math.max(0, part.getDownloadSize());
                publishProgress();
            }
            // Saved after the removal, so a restart does not download this part again.
            persist();
            checkPriorityDownloadDone();
        } else if (download.getState() == OperationState.FAILED) {
            failures.add(download.getThrowable());
            failedParts.add(part);
        }
    }

    private void checkPriorityDownloadDone() {
        boolean done;
        synchronized (_queue) {
            done = _priorityParts.isEmpty();
        }
        // While a priority part stays failed or queued, the signal does not fire.
        if (done && !_priorityDownloadDone.getAndSet(true)) {
            _priorityDownloadDoneSignal.dispatch(null);
        }
    }

    /** Sums the section's progress; each count only grows. The caller holds _progressLock. */
    private void publishProgress() {
        // Example: 500 bytes done and two running parts at 40 and 60 downloaded give 600; if 620
        // was published before, 620 stays.
        long downloaded = _completedBytes;
        long validated = _completedBytes;
        long extracted = _completedBytes;
        for (long[] counts : _partProgress.values()) {
            downloaded += counts[0];
            validated += counts[1];
            extracted += counts[2];
        }
        // Returns the progress built before; getProgress takes the same lock, which this thread
        // already holds.
        Progress current = getProgress();
        updateProgress(new Progress(current.getTotalBytes(), current.getContent(),
                Math.max(downloaded, current.getBytesDownloaded()),
                Math.max(validated, current.getBytesValidated()),
                Math.max(extracted, current.getBytesExtracted())));
    }

    /**
     * Runs on the part threads and keeps the highest count each part has reported, so a part that
     * starts again from a lower count does not pull the total back.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler
            = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            PartDownload.Progress partProgress = operation.getProgress();
            FolioPart<?> part = ((PartDownload) operation).getPart();
            synchronized (_progressLock) {
                long[] counts = _partProgress.get(part);
                if (counts == null) {
                    counts = new long[3];
                    _partProgress.put(part, counts);
                }
                counts[0] = Math.max(counts[0], partProgress.getBytesDownloaded());
                counts[1] = Math.max(counts[1], partProgress.getBytesValidated());
                counts[2] = Math.max(counts[2], partProgress.getBytesExtracted());
                publishProgress();
            }
        }
    };

    /**
     * Only hands the part to the work loop; all bookkeeping for finished parts happens on the
     * doWork thread.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler
            = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            _finished.offer(operation);
        }
    };

    /**
     * If the operation refuses to pause, running parts are left alone. Pausing under the
     * _activeDownloads lock keeps startParts from starting a part during the pause.
     */
    @Override
    public boolean pause() {
        synchronized (_activeDownloads) {
            if (!super.pause()) {
                return false;
            }
            for (PartDownload download : _activeDownloads) {
                download.pause();
            }
        }
        return true;
    }

    /**
     * Running parts that are paused are resumed whatever the operation's own resume returns.
     */
    @Override
    public boolean resume() {
        boolean resumed = super.resume();
        synchronized (_activeDownloads) {
            for (PartDownload download : _activeDownloads) {
                if (download.isPaused()) {
                    download.resume();
                }
            }
        }
        return resumed;
    }

    /**
     * Running parts are cancelled only when the operation accepts the cancel.
     */
    @Override
    public boolean cancel() {
        if (!super.cancel()) {
            return false;
        }
        synchronized (_activeDownloads) {
            for (PartDownload download : _activeDownloads) {
                download.cancel();
            }
        }
        _finished.offer(WAKE_UP);
        return true;
    }

    @Override
    public boolean suspend() {
        // Passed on to every running part whatever the operation's own suspend does, and true is
        // always returned.
        super.suspend();
        synchronized (_activeDownloads) {
            for (PartDownload download : _activeDownloads) {
                download.suspend();
            }
        }
        _finished.offer(WAKE_UP);
        return true;
    }

    /**
     * Example: a failure with NETWORK_UNAVAILABLE as its dominant code left _isFailureTerminal
     * false in doWork, so the row stays for the resume.
     */
    @Override
    protected void triggerCompletion(boolean forceComplete) throws OperationException {
        super.triggerCompletion(forceComplete);

        // The row is kept only after a recoverable failure, for the resume.
        if (forceComplete || getState() != OperationState.FAILED || isFailureTerminal()) {
            unpersist();
        }
    }

    /**
     * Saves this operation with its queues; does nothing once unpersist has run.
     */
    @SuppressWarnings("unchecked")
    public void persist() throws SQLException {
        // Loads the queues first, so a queue that was never read does not overwrite the stored one
        // with an empty list.
        loadQueues();
        synchronized (_persistenceLock) {
            if (_unpersisted.get()) {
                return;
            }
            // The copies are taken under the _queue lock, so serialization sees one consistent
            // state of both lists.
            Map<String, ArrayList<FolioPart<?>>> queues = new HashMap<String, ArrayList<FolioPart<?>>>();
            synchronized (_queue) {
                queues.put(QUEUE_KEY, new ArrayList<FolioPart<?>>(_queue));
                queues.put(PRIORITY_KEY, new ArrayList<FolioPart<?>>(_priorityParts));
            }
            try {
                _serializedPersistenceData = _persistenceUtils.writeObjectMapForPersistence(queues);
            } catch (IOException e) {
                // On failure the row is saved with the former serialized data.
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the part queues of [%s]", this);
            }
            // Inserts the row the first time, updates it later.
            getInternalDao().createOrUpdate((T) this);
        }
    }

    /**
     * Deletes the row on a background thread, once.
     */
    public void unpersist() {
        // Only the first call schedules the delete.
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            // Runs under the same lock as persist, so it waits for a save in
                            // progress.
                            getInternalDao().delete((T) BaseSectionDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", BaseSectionDownload.this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the persisted queues once; a new operation queues the parts of its section that are to
     * be downloaded instead, the priority ones first, then articles in reading order.
     */
    private void loadQueues() {
        // A second caller waits on this lock until the first has filled the queues, then returns.
        synchronized (_haveLoadedQueues) {
            if (_haveLoadedQueues.getAndSet(true)) {
                return;
            }
            synchronized (_queue) {
                // Unreadable queues are built again like new ones.
                if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0 && readQueues()) {
                    return;
                }
                for (FolioPart<?> part : getSection().getPartsMap().values()) {
                    if (shouldDownloadPart(part)) {
                        _queue.add(part);
                    }
                }
                // Example: a LOW article 0, an article 2 of normal priority, a HIGH part that is
                // not an article and an article 1 sort as the HIGH part, article 1, article 2,
                // then LOW article 0.
                Collections.sort(_queue, DOWNLOAD_ORDER);
                for (FolioPart<?> part : _queue) {
                    // The priority list keeps the queue's order.
                    if (part.getDownloadPriority() == DownloadPriority.HIGH) {
                        _priorityParts.add(part);
                    }
                }
                // Without parts marked as high priority, the reader needs the first part first.
                if (_priorityParts.isEmpty() && !_queue.isEmpty()) {
                    _priorityParts.add(_queue.get(0));
                }
            }
        }
    }

    private boolean readQueues() {
        Map<String, ArrayList<FolioPart<?>>> queues = new HashMap<String, ArrayList<FolioPart<?>>>();
        try {
            ObjectInputStream input = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(_serializedPersistenceData, Base64.DEFAULT)));
            _persistenceUtils.readPersistedObjectMap(input, queues, new Queryable<FolioPart<?>>() {
                @Override
                public FolioPart<?> queryForId(String id) throws SQLException {
                    // An id is looked up as an article first, then as another part.
                    FolioPart<?> part = Article.getDao().queryForId(id);
                    return part != null ? part : OtherFolioPart.getDao().queryForId(id);
                }
            });
            input.close();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
            return false;
        } catch (SQLException e) {
            DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
            return false;
        }
        // Only reached when reading and resolving succeeded.
        _queue.addAll(queues.get(QUEUE_KEY));
        _priorityParts.addAll(queues.get(PRIORITY_KEY));
        return true;
    }

    private static int rank(FolioPart<?> part) {
        DownloadPriority priority = part.getDownloadPriority();
        // HIGH ranks 0, LOW 2, and any other value, null included, 1.
        return priority == DownloadPriority.HIGH ? 0 : priority == DownloadPriority.LOW ? 2 : 1;
    }

    /**
     * Parts of equal rank that are not articles compare equal; Collections.sort is stable, so they
     * keep the order of the section's parts map.
     */
    private static final Comparator<FolioPart<?>> DOWNLOAD_ORDER = new Comparator<FolioPart<?>>() {
        @Override
        public int compare(FolioPart<?> a, FolioPart<?> b) {
            if (rank(a) != rank(b)) {
                return rank(a) - rank(b);
            }
            // Articles by index come before the other parts.
            int indexA = a instanceof Article ? ((Article) a).getIndex() : Integer.MAX_VALUE;
            int indexB = b instanceof Article ? ((Article) b).getIndex() : Integer.MAX_VALUE;
            // Compared rather than subtracted, because Integer.MAX_VALUE minus a negative index
            // would overflow.
            return indexA < indexB ? -1 : indexA > indexB ? 1 : 0;
        }
    };

    /**
     * Cumulative progress of a section download: the bytes of the section in place plus those of
     * its running parts. The counts never go down.
     */
    public static class Progress extends PartDownload.Progress {

        /**
         * All three counts start at the given values; getProgress passes the completed bytes for
         * each.
         */
        Progress(long totalBytes, Content<?> section, long downloaded, long validated, long extracted) {
            super(totalBytes, section);
            _bytesDownloaded = downloaded;
            _bytesValidated = validated;
            _bytesExtracted = extracted;
        }

        @Override
        public Progress clone() {
            return new Progress(_totalBytes, _content, _bytesDownloaded, _bytesValidated, _bytesExtracted);
        }
    }
}
