package com.prilano.sport.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.operation.exceptions.OperationException;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Section;
import com.prilano.sport.persistence.PostConstruct;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ModificationKey;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for a unit of background work with a tracked state. The state lives under _stateLock,
 * every change goes through setState so the state change signal fires, and completion is reported
 * once through triggerCompletion.
 */
public class Operation<T> implements PostConstruct, Runnable {

    @Inject
    OperationManager    _operationManager;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory       _signalFactory;

    protected OperationOwner _owner;

    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

    /**
     * Counted down once per started run. resume() replaces it so that a restarted operation can
     * complete again.
     */
    private CountDownLatch                         _latch = new CountDownLatch(1);

    protected AtomicBoolean                        _started            = new AtomicBoolean(false);

    private boolean                                _hasPostConstructed = false;

    @DatabaseField(columnName = "id", id = true)
    private String                                 _id                 = null;

    /** Thread-safeifies access to the _state object.  */
    private Object                                 _stateLock          = new Object();

    /** The current state of this operation. */
    @DatabaseField(columnName = "state")
    private OperationState                         _state              = OperationState.INITIALIZED;

    private Throwable                              _throwable          = null;

    protected T                                    _progress           = null;

    @DatabaseField(columnName = "isCancelable")
    protected boolean                              _isCancelable       = false;

    @DatabaseField(columnName = "isPausable")
    protected boolean                              _isPausable         = false;

    @DatabaseField(columnName = "isDeterminate")
    protected boolean                              _isDeterminate      = false;

    @DatabaseField(columnName = "isFailureTerminal")
    protected boolean                              _isFailureTerminal  = true;

    protected ModificationKey                      _key                = null;

    protected final Object                         _idLock             = new Object();
    protected final Object                         _throwableLock      = new Object();
    protected final Object                         _progressLock       = new Object();
    protected final Object                         _isFailureTerminalLock = new Object();

    @DatabaseField(columnName = "isStateChanging")
    private boolean                                _isStateChanging;

    /**
     * Looks up a persisted operation by id in each DAO for the owner's kind, in a fixed order, and
     * returns the first match. It returns null for any other owner type or when no DAO holds the
     * id.
     */
    public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException {
        Operation<?> operation;

        if (owner instanceof Folio) {
            operation = FolioDownload.getDao().queryForId(id);
            if (operation != null) {
                return operation;
            }

            operation = FolioUpdate.getDao().queryForId(id);
            if (operation != null) {
                return operation;
            }

            operation = FolioArchive.getDao().queryForId(id);
            if (operation != null) {
                return operation;
            }

            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
        } else if (owner instanceof Section) {
            operation = SectionDownload.getDao().queryForId(id);
            if (operation != null) {
                return operation;
            }

            operation = SectionUpdate.getDao().queryForId(id);
            if (operation != null) {
                return operation;
            }

            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
        }

        // The desired Operation wasn't found.
        return null;
    }

    public Operation() {
    }

    protected Operation(boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    public static class PausedException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }

    public static class SuspensionException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * An operation reloaded while ACTIVE can have no running thread, so it is demoted to PAUSED
     * and resume() can start it again.
     */
    public void postConstruct() {
        _hasPostConstructed = true;

        if (isActive()) {
            _state = OperationState.PAUSED;
        }

        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();

        // Registered after the signals exist, so anything the manager does with the operation sees
        // non-null signals.
        _operationManager.registerOperation(this);
    }

    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Associate an operation with an owner.
     *
     * @param newOwner
     *            The operation's new owner. Ignored if null.
     */

    public void setOwner(OperationOwner newOwner) {
        if (newOwner != null) {
            // Register new owner
            _owner = newOwner;
            _owner.registerOperation(this);
        }
    }

    /**
     * Will start this operation by throwing it into an executor.
     *
     * @param executor
     *            The Executor to throw this operation into.
     * @throws DoubleStartException
     */

    public void start(Executor executor) throws DoubleStartException {
        // getAndSet makes the check and the claim one atomic step, so two callers can't both reach
        // execute.
        if (_started.getAndSet(true)) {
            throw new DoubleStartException("An Operation can't be started more than once");
        }

        executor.execute(this);
    }

    /**
     * Performs the actual work involved in this operation. Don't overwrite this unless absolutely necessary.
     *
     * Will try to handle thrown Throwables that should cause suspension or cancellation.
     *
     * Also sets and unsets _started when executing/finishing work. If a cancel or suspend interrupts this operation, it
     * will force this invocation to finish.
     *
     * Don't override this unless you absolutely know what you're doing.
     */
    @Override
    public void run() {
        Thread currentThread = Thread.currentThread();
        String originalThreadName = currentThread.getName();
        // The worker thread is renamed for the length of the run and given back its old name at
        // the end.
        currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));

        // _started = true - but it has atomic semantics and it's already
        // taken care of.
        _started.set(true);

        try {
            // Attempt to set this thread from INITIALIZED to ACTIVE.
            // In the off-chance that the operation was set to paused,
            // don't clobber this value
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
                // If we got here, then this operation was interrupted by a
                // pause
                // or a cancel - at this point, throw the CancellationException.
                checkForInterruption();
            }

            // Do the actual work of this operation
            doWork();

            // Attempt to set this thread from ACTIVE to COMPLETED.
            // In the off-chance that the operation was set to paused or
            // cancel,
            // don't clobber this value
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                // If doWork ran through a pause, this waits for the resume and then retries the
                // move to COMPLETED.
                checkForInterruption();
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        } catch (SuspensionException e) {
            setState(OperationState.SUSPENDED);
        } catch (PausedException e) {
            // Paused mid-run: free the thread without completing; resume() starts it again.
            _started.set(false);
            currentThread.setName(originalThreadName);
            return;
        } catch (CancellationException e) {
            setState(OperationState.CANCELLED);
        } catch (Throwable e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);

            synchronized (_throwableLock) {
                _throwable = e;
            }

            setState(OperationState.FAILED);

            // When a failure isn't terminal, cleanUp is skipped so a retry can reuse whatever was
            // partly done.
            if (isFailureTerminal()) {
                cleanUp();
            }
        }

        // Trigger completion and let the owner know we're done.
        try {
            // Runs on every path, including failure, so listeners and the owner always get the
            // chance to hear about the end of the run.
            triggerCompletion(false);
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }

        // Restore the name of the thread.
        currentThread.setName(originalThreadName);
    }

    /**
     * The latch and work done signal fire only if _started was set, and getAndSet clears it so
     * they fire once per start. The owner and manager are notified unless the operation FAILED in
     * a non-terminal way without forceComplete.
     */
    protected void triggerCompletion(boolean forceComplete) throws OperationException {
        // If we weren't started, don't allow third parties to be notified
        // that it's complete. This could be the start of weird behaviour.
        if (_started.getAndSet(false)) {
            if (_latch.getCount() == 0) {
                // Only reachable when a fresh start runs without a new latch.
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
            }

            _latch.countDown();

            // If we made it a full loop, let any listeners know
            // that we have been completed.
            _workDoneSignal.dispatch(this);
        }

        // Only notify the owner of this object that this operation is
        // done all its work if it is already completed or it is cancelled
        // or it will no longer retry
        // Note: Default isFailureTerminal is true.
        if (forceComplete || getState() != OperationState.FAILED || isFailureTerminal()) {
            // Notify the owner that this operation is done working.

            _owner.operationComplete(this);
            _operationManager.operationComplete(this);
            _removedSignal.dispatch(this);
        }
    }

    protected void doWork() throws Throwable {

    }

    /**
     * Checks to see if this operation was paused, cancelled or suspended. If paused, wait for a resume. If cancelled,
     * throw CancellationException; if suspended, throw SuspensionException.
     *
     * @throws InterruptedException
     *             If waiting for a resume was interrupted for another reason.
     */

    protected synchronized void checkForInterruption(boolean allowPause) throws InterruptedException {
        if (wasInterrupted()) {
            // If not paused, cancelled means we really cancelled.
            // This is important because an operation getting suspended
            // or paused can also cause a CancellationException.
            if (!isPaused()) {
                if (isCancelled()) {
                    cleanUp();
                    throw new CancellationException();
                } else {
                    throw new SuspensionException();
                }
            } else {
                try {
                    if (allowPause) {
                        throw new PausedException();
                    }

                    waitForResume();
                } catch (InterruptedException e) {
                    if (isCancelled()) {
                        cleanUp();
                        throw new CancellationException();
                    } else if (isSuspended()) {
                        throw new SuspensionException();
                    } else {
                        throw e;
                    }
                }
            }
        }
    }

    protected void checkForInterruption() throws InterruptedException {
        checkForInterruption(false);
    }

    protected boolean wasInterrupted() {
        synchronized (_stateLock) {
            return _state == OperationState.PAUSED || _state == OperationState.CANCELLED
                    || _state == OperationState.SUSPENDED;
        }
    }

    protected void waitForResume() throws InterruptedException {
        // Loops because wait() can wake spuriously. resume, cancel and suspend all call notifyAll.
        while (getState() == OperationState.PAUSED) {
            wait();

            // Check to see if we've changed states
            synchronized (_stateLock) {
                if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
                    throw new InterruptedException("Operation was halted via cancel or suspend");
                }
            }
        }
    }

    protected void updateProgress(T newProgress) {
        synchronized (_progressLock) {
            setProgress(newProgress);

            if (_progressSignal != null) {
                _progressSignal.dispatch(this);
            }
        }
    }

    protected void setProgress(T newProgress) {
        synchronized (_progressLock) {
            _progress = newProgress;
        }
    }

    protected void cleanUp() {
    }

    /**
     * The check and the set both run under _stateLock, so no other thread can change the state
     * between them.
     */
    public boolean compareAndSetState(OperationState expect, OperationState update) {
        synchronized (_stateLock) {
            if (_state.equals(expect)) {
                setState(update);
                return true;
            }

            return false;
        }
    }

    public boolean pause() {
        synchronized (_stateLock) {
            if (!_state.equals(OperationState.PAUSED)) {
                // Only a pausable operation that is ACTIVE or INITIALIZED can pause. Pausing one
                // that is already PAUSED counts as a success.
                if (_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
                    setState(OperationState.PAUSED);
                } else {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Resume the paused operation.
     *
     * @return True if this operation was paused or has been started.
     */
    public boolean resume() {
        boolean wasPaused = false;

        // Takes this before _stateLock so that notifyAll has the monitor that waiting threads are
        // blocked on.
        synchronized (this) {
            synchronized (_stateLock) {
                if (_state.equals(OperationState.PAUSED)) {
                    setState(OperationState.ACTIVE);
                    notifyAll();

                    wasPaused = true;
                }
            }
        }

        // Attempts a manual resume if we were paused before the operation
        // even had a chance to run.
        if (!_started.get()) {
            try {
                setState(OperationState.ACTIVE);
                _throwable = null;
                _latch = new CountDownLatch(1);
                start(_executor);
                return true;
            } catch (DoubleStartException e) {
                // This should never happen!
                DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.",
                        this);
            }
        }

        return wasPaused;
    }

    /**
     * Mark an Operation as cancelled.
     *
     * @return False if this operation can't be cancelled.
     */
    public boolean cancel() {
        if (_isCancelable) {
            boolean wasFailed;
            boolean wasAlreadyCancelled;

            synchronized (_stateLock) {
                wasFailed = _state == OperationState.FAILED;
                wasAlreadyCancelled = _state == OperationState.CANCELLED;

                setState(OperationState.CANCELLED);
            }

            // When this operation starts, nobody will ever notice
            // that it was cancelled if it already failed and expects to
            // complete.
            if (_started.get() && !wasFailed || wasAlreadyCancelled) {
                // Notify this thread in case it was waiting.
                synchronized (this) {
                    notifyAll();
                }
            } else {
                cleanUp();

                try {
                    triggerCompletion(true);
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Always succeeds. Completion is forced on the executor so that the caller's thread doesn't
     * run the owner callbacks.
     */
    public boolean suspend() {
        setState(OperationState.SUSPENDED);
        synchronized (this) {
            notifyAll();
        }

        // We also want the operation to use its normal completion flow
        // to handle removing references to itself etc. A running worker does this itself.
        if (!_started.get()) _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    triggerCompletion(true);
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            }
        });

        // Suspensions always work.
        return true;
    }

    public String getId() {
        String myId = null;

        synchronized(_idLock) {
            myId = _id;
        }
        return myId;
    }

    public void setId(String id) {
        synchronized (_idLock) {
            _id = id;
        }
    }

    public OperationOwner getOwner() {
        return _owner;
    }

    public OperationState getState() {
        synchronized (_stateLock) {
            return _state;
        }
    }

    protected OperationState setState(OperationState state) {
        synchronized (_stateLock) {
            OperationState oldState = _state;
            if (!_state.equals(state)) {
                _state = state;

                if (_stateChangeSignal != null) {
                    _stateChangeSignal.dispatch(this);
                }
            }

            return oldState;
        }
    }

    /**
     * Returns TRUE if this operation is currently in the ACTIVE state.
     */
    public boolean isActive() {
        return getState() == OperationState.ACTIVE;
    }

    /**
     * Returns TRUE if this operation was cancelled before it finished.
     */
    public boolean isCancelled() {
        return getState() == OperationState.CANCELLED;
    }

    /**
     * Returns TRUE if this operation has been paused.
     */
    public boolean isPaused() {
        return getState() == OperationState.PAUSED;
    }

    public boolean isSuspended() {
        return getState() == OperationState.SUSPENDED;
    }

    /**
     * Returns TRUE if this operation isn't in the ACTIVE state and has finished, but may not have finished successfully.
     */
    public boolean isDone() {
        // Depends on OperationState declaration order: COMPLETED and every state declared after it
        // count as done.
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }

    /**
     * Some operations can't be cancelled. Find out if this instance is one of them.
     */
    public boolean isCancelable() {
        return _isCancelable;
    }

    public boolean isPausable() {
        return _isPausable;
    }

    public boolean isDeterminate() {
        return _isDeterminate;
    }

    public boolean isFailureTerminal() {
        synchronized (_isFailureTerminalLock) {
            return _isFailureTerminal;
        }
    }

    public T getProgress() {
        synchronized (_progressLock) {
            return _progress;
        }
    }

    /**
     * If an operation failed, this method returns a reference to the throwable.
     */
    public Throwable getThrowable() {
        synchronized (_throwableLock) {
            return _throwable;
        }
    }

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    public void provideKey(ModificationKey key) {
        _key = key;
    }

    public static class DoubleStartException extends Exception {

        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String detailMessage) {
            super(detailMessage);
        }
    }
}
