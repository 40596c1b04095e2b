/*
 * Holds the library's folios and subscriptions in signaling maps, filled lazily from their DAOs on
 * first access, and starts update, sign-in, sign-out and subscribe operations made by the
 * OperationFactory on the background executor. Through the OperationOwner callbacks it tracks
 * running operations and allows at most one state-changing operation, which is handed the current
 * ModificationKey; the add, remove and setter methods demand that key. Completing that operation
 * replaces the key, so the earlier key no longer validates. Sign-in state, the current
 * state-changing operation and subscription status changes are announced as PropertyChange lists
 * on the changed signal.
 */
package com.prilano.sport.library.model;

import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.operation.LibraryUpdate;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.library.operation.OperationOwner;
import com.prilano.sport.library.operation.SignIn;
import com.prilano.sport.library.operation.SignOut;
import com.prilano.sport.library.operation.Subscribe;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.FolioFactory;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.model.Subscription;
import com.prilano.sport.model.Subscription.SubscriptionHashKey;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.purchasing.PurchasingService;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.signal.collection.SignalingHashMap;
import com.prilano.sport.signal.collection.SignalingMap;
import com.prilano.sport.utils.AssetUtils;
import com.prilano.sport.utils.ModificationKey;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryModel implements OperationOwner {

    @Inject
    OperationFactory _operationFactory;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    /**
     * Carries the property names "isSignedIn", "currentStateChangingOperation" and
     * "isCurrentlySubscribed" to listeners.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
    /**
     * Compared by identity in validateKey and replaced whenever the state-changing operation
     * completes, so only the holder of this exact instance may modify the model.
     */
    protected ModificationKey _modificationKey;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    AssetUtils _assetUtils;
    @Inject
    SettingsService _settingsService;
    final AuthenticationProvider _authenticationProvider;

    /**
     * Every registered operation keyed by its id, kept until operationComplete removes it.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations;

    /**
     * Non-null while a state-changing operation runs; update, signIn, subscribe and _signOut start
     * nothing while it is set.
     */
    protected Operation<?> _currentStateChangingOperation;

    /**
     * Set to true by the first load attempt, before the DAO is read, so the database is read at
     * most once.
     */
    private AtomicBoolean _haveLoadedFolios;

    protected AtomicBoolean _haveLoadedSubscriptions;

    private final SignalingHashMap<String, Folio> _folios;
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions;

    private String _serverLastModifiedDate;

    /**
     * First subscription found with a null end date; the model listens to its changed signal while
     * it holds this role.
     */
    private Subscription _activeSubscription;

    /**
     * Runs the deferred sign-out once a cancelled update has been removed.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler;
    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler;
    private final Signal.Handler<Boolean> _authenticationChangedHandler;

    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        this._modificationKey = new ModificationKey();
        this._currentOperations = new SignalingHashMap();
        this._currentStateChangingOperation = null;
        this._haveLoadedFolios = new AtomicBoolean(false);
        this._haveLoadedSubscriptions = new AtomicBoolean(false);
        this._folios = new SignalingHashMap();
        this._subscriptions = new SignalingHashMap();
        this._serverLastModifiedDate = null;
        this._activeSubscription = null;
        this._chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
            public void onDispatch(Operation<Void> operation) {
                _signOut();
            }
        };
        this._subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>() {
            public void onDispatch(List<PropertyChange<Subscription>> changes) {
                for (PropertyChange<Subscription> change : changes) {
                    // Only endDate matters here because a subscription counts as active exactly
                    // when its end date is null.
                    if (change.getPropertyName().equals("endDate")) {
                        refreshIsCurrentlySubscribed();
                    }
                }
            }
        };
        this._authenticationChangedHandler = new Signal.Handler<Boolean>() {
            public void onDispatch(Boolean value) {
                // The old value is taken as the opposite of the new one, so the change is always
                // reported as a flip.
                _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !value.booleanValue(), value.booleanValue()));
            }
        };
        this._changedSignal = signalFactory.createSignal();
        this._authenticationProvider = authenticationProvider;
        // Registered last, after _changedSignal is assigned, so an authentication change can never
        // reach the handler while the signal is still null.
        this._authenticationProvider.getAuthenticationChangedSignal().add(this._authenticationChangedHandler);
    }

    /**
     * If loading throws, the map is returned as it stands, possibly empty or partly filled.
     */
    public SignalingMap<String, Folio> getFolios() {

        try {
            return this._getFolios();
        } catch (SQLException ex) {

            DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
            return this._folios;
        }

    }

    private SignalingHashMap<String, Folio> _getFolios()
            throws SQLException {

        // The flag object's lock makes concurrent first callers wait, and getAndSet lets only the
        // first one read the DAO; a failed read is logged and the flag stays true.
        synchronized (this._haveLoadedFolios) {
            if (!this._haveLoadedFolios.getAndSet(true)) {
                synchronized (this) {
                    try {
                        Iterator<Folio> it = Folio.getDao().iterator();
                        Folio folio;
                        while (it.hasNext()) {
                            folio = it.next();
                            // A folio is kept if it should persist or has an installed version
                            // (any value above -1); the rest stay out of the map and have
                            // unpersist() called.
                            if (folio.shouldPersist() || folio.getInstalledVersion() > -1) {
                                this._folios.put(folio.getId(), folio);
                            } else {
                                folio.unpersist();
                            }
                        }
                    } catch (SQLException ex) {
                        DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
                    }
                }
            }
        }

        return this._folios;
    }

    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }

    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        synchronized (_haveLoadedSubscriptions) {
            // Same load-once pattern as folios. The refresh below calls _getSubscriptions again on
            // this thread: the lock is reentrant and the flag is already true, so it returns the
            // map without reading the DAO a second time.
            if (!_haveLoadedSubscriptions.getAndSet(true)) {
                try {
                    synchronized (this) {
                        Iterator<Subscription> it = Subscription.getDao().iterator();

                        Subscription subscription;
                        while (it.hasNext()) {
                            subscription = it.next();

                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }

                        refreshIsCurrentlySubscribed();
                    }
                } catch (SQLException ex) {
                    DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
                }
            }
        }
        return this._subscriptions;
    }

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return this._changedSignal;
    }

    public void addFolios(ModificationKey key, List<Folio> folios) {
        // The caller must hold the current key; otherwise IllegalArgumentException is thrown and
        // nothing changes.
        if (validateKey(key)) {

            try {

                // Keying by id collapses duplicates in the list: two folios both with id "a" leave
                // only the later one.
                Map<String, Folio> folioMap = new HashMap<String, Folio>();
                for (Folio folio : folios) {
                    folioMap.put(folio.getId(), folio);
                }

                // Loading stored folios first means the new entries merge with them, replacing any
                // stored folio with the same id.
                SignalingHashMap<String, Folio> folioSignalingMap = this._getFolios();
                synchronized (this) {
                    folioSignalingMap.putAll(folioMap);
                }

            } catch (SQLException ex) {
                DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
            }

        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    /**
     * Accepted when the model's key matches or, failing that, when the list is non-empty and every
     * folio accepts the key; an empty list with a wrong key throws.
     */
    public void removeFolios(ModificationKey key, List<Folio> folios) {
        boolean isValid = false;
        if (validateKey(key)) {
            isValid = true;
        } else if (!folios.isEmpty()) {
            // Without the model's key, every folio must accept the key
            isValid = true;
            for (Folio folio : folios) {
                if (!folio.validateKey(key)) {
                    isValid = false;
                    break;
                }
            }
        }

        if (isValid) {

            try {

                List<String> folioMapIdsToBeRemoved = new ArrayList<String>();
                for (Folio folio : folios) {
                    folioMapIdsToBeRemoved.add(folio.getId());
                }

                SignalingHashMap<String, Folio> folioSignalingMap = this._getFolios();
                synchronized (this) {
                    folioSignalingMap.removeAll(folioMapIdsToBeRemoved);
                }

            } catch (SQLException ex) {
                DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
            }

        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public void addSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (validateKey(key)) {

            Map<SubscriptionHashKey, Subscription> subscriptionMap = new HashMap<SubscriptionHashKey, Subscription>();
            for (Subscription subscription : subscriptions) {
                // Duplicate hash keys in the list keep only the last subscription, as with folios.
                subscriptionMap.put(subscription.getHashKey(), subscription);
            }

            SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionSignalingMap = this._getSubscriptions();
            synchronized (this) {
                subscriptionSignalingMap.putAll(subscriptionMap);
                // Refreshing inside the lock recomputes the active subscription against the
                // updated map before any other thread can modify it.
                refreshIsCurrentlySubscribed();
            }
        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions) {

        if (validateKey(key)) {

            List<SubscriptionHashKey> subscriptionsToBeRemoved = new ArrayList<SubscriptionHashKey>();
            for (Subscription subscription : subscriptions) {
                subscriptionsToBeRemoved.add(subscription.getHashKey());
            }

            SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionSignalingMap = this._getSubscriptions();
            synchronized (this) {
                subscriptionSignalingMap.removeAll(subscriptionsToBeRemoved);
                refreshIsCurrentlySubscribed();
            }
        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    /**
     * Returns null when a state-changing operation is already registered or the start raises
     * DoubleStartException.
     */
    public LibraryUpdate update() {
        if (getCurrentStateChangingOperation() == null) {
            LibraryUpdate libraryUpdate = this._operationFactory.createUpdate(this);
            try {
                libraryUpdate.start(this._executor);
                return libraryUpdate;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;

    }

    public SignIn signIn(String username, String password) {
        if (getCurrentStateChangingOperation() == null) {
            SignIn libraryLogin = this._operationFactory.createSignIn(username, password, null);
            try {
                libraryLogin.start(this._executor);
                return libraryLogin;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;

    }

    /**
     * With no state-changing operation, signs out at once; if an update is running, it is
     * cancelled and sign-out follows when that update is removed, so null is returned. Any other
     * running state-changing operation also yields null and no sign-out.
     */
    public SignOut signOut() {
        SignOut libSignOut = null;

        final Operation<?> currentOperation = getCurrentStateChangingOperation();

        if (currentOperation == null) {
            libSignOut = _signOut();
        } else if (currentOperation instanceof LibraryUpdate) {
            LibraryUpdate libUpdate = (LibraryUpdate) currentOperation;
            // The handler is attached before cancel() so the removal cannot fire before anyone
            // listens.
            libUpdate.getRemovedSignal().addOnce(_chainedSignOutHandler);
            currentOperation.cancel();
        }

        return libSignOut;
    }

    private SignOut _signOut() {
        if (getCurrentStateChangingOperation() == null) {
            SignOut librarySignOut = this._operationFactory.createSignOut();
            try {
                librarySignOut.start(this._executor);
                return librarySignOut;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Unlike update and signIn, the created Subscribe is returned even when its start raised
     * DoubleStartException.
     */
    public Subscribe subscribe(String productId, PurchasingService.PurchaseResponse purchaseResponse) {
        if (getCurrentStateChangingOperation() == null) {
            Subscribe subscribe = this._operationFactory.createSubscribe(this, productId, purchaseResponse);
            try {
                subscribe.start(this._executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
            return subscribe;
        }
        return null;
    }

    public synchronized boolean validateKey(ModificationKey key) {
        return key == this._modificationKey;
    }

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return this._currentStateChangingOperation;
    }

    /**
     * Rejects a second state-changing operation with IllegalArgumentException, leaving the first
     * one registered; other operations are only recorded in _currentOperations.
     */
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> changes = null;

        if (operation.isStateChanging()) {

            if (this._currentStateChangingOperation == null) {
                this._currentStateChangingOperation = operation;
                // The operation receives the key here, which is what lets it call the key-guarded
                // mutators.
                this._currentStateChangingOperation.provideKey(this._modificationKey);
                changes = PropertyChange.createList(this, "currentStateChangingOperation", null,
                        this._currentStateChangingOperation);
            } else {
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            }
        }

        this._currentOperations.put(operation.getId(), operation);

        if (changes != null) {

            this._changedSignal.dispatch(changes);
        }

    }

    @Override
    public synchronized void operationComplete(Operation<?> operationComplete) {
        // Completing an operation that isn't the state-changing one only removes it from the map;
        // the key and the signal stay untouched.
        this._currentOperations.remove(operationComplete.getId());
        if (this._currentStateChangingOperation == operationComplete) {
            this._currentStateChangingOperation = null;
            /*
             * create a new modification key after operation completion (success or failure)
             */
            this._modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this, "currentStateChangingOperation",
                    operationComplete, null);
            this._changedSignal.dispatch(changes);
        }
    }

    public synchronized String getServerLastModifiedDate() {
        return this._serverLastModifiedDate;
    }

    /**
     * Guarded by the modification key like the other mutators.
     */
    public void setServerLastModifiedDate(ModificationKey key, String serverLastModifiedDate) {
        if (validateKey(key)) {
            synchronized (this) {
                this._serverLastModifiedDate = serverLastModifiedDate;
            }
        } else {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
    }

    public boolean isSignedIn() {
        return this._authenticationProvider.isAuthenticated();
    }

    public boolean isCurrentlySubscribed() {
        // Make sure Subscriptions have been pulled from the database
        if (!this._haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }
        return this._activeSubscription != null;
    }

    /**
     * Picks the first subscription with a null end date in map iteration order and moves the
     * endDate listener onto it. Trace: active A has its endDate set, the handler runs this,
     * nothing qualifies, so _activeSubscription becomes null and isCurrentlySubscribed is
     * dispatched as true to false.
     */
    private void refreshIsCurrentlySubscribed() {

        boolean foundActiveSubscription = false;
        boolean hasChanged = false;

        SignalingHashMap<SubscriptionHashKey, Subscription> currentSubscriptions = _getSubscriptions();
        synchronized (this) {
            for (Subscription subscription : currentSubscriptions.values()) {
                if (subscription.getEndDate() == null) {
                    foundActiveSubscription = true;
                    if (this._activeSubscription != subscription) {
                        if (this._activeSubscription != null) {

                            this._activeSubscription.getChangedSignal().remove(this._subscriptionChangedHandler);
                        }
                        this._activeSubscription = subscription;

                        this._activeSubscription.getChangedSignal().add(this._subscriptionChangedHandler);

                        hasChanged = true;
                    }
                    break;
                }
            }

            // Clearing the reference alone is enough here, since the listener on the old
            // subscription stays attached.
            if (!foundActiveSubscription && this._activeSubscription != null) {
                this._activeSubscription = null;
                hasChanged = true;
            }
        }

        // Dispatch happens after the lock is released.
        if (hasChanged) {
            this._changedSignal.dispatch(PropertyChange.createList(this,
                    "isCurrentlySubscribed",
                    !foundActiveSubscription,
                    foundActiveSubscription));
        }
    }

    /**
     * Snapshots each map under the lock and persists outside it, subscriptions before folios; an
     * SQLException from any persist skips every remaining item.
     */
    public void persist() {
        try {
            SignalingHashMap<SubscriptionHashKey, Subscription> allSubscriptions = _getSubscriptions();
            List<Subscription> subscriptionsToPersist;
            synchronized (this) {
                subscriptionsToPersist = new ArrayList<Subscription>(allSubscriptions.values());
            }
            for (Subscription aSubscription : subscriptionsToPersist) {
                aSubscription.persist();
            }

            SignalingHashMap<String, Folio> allFolios = _getFolios();
            List<Folio> foliosToPersist;
            synchronized (this) {
                foliosToPersist = new ArrayList<Folio>(allFolios.values());
            }
            for (Folio aFolio : foliosToPersist) {
                aFolio.persist();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
