package com.prilano.sport.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.persistence.ModelObjectCache;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.persistence.PostConstruct;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.signal.collection.SignalingHashMap;
import com.prilano.sport.signal.collection.SignalingMap;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.ModificationKey;
import com.prilano.sport.utils.StorageLocation;
import com.prilano.sport.utils.StorageUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, PostConstruct {
	protected static class NewInstanceKey {}
	public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();

	/********************************************************** Persisted Objects **********************************************************/
	/****
	 * Content Properties
	 */
	@DatabaseField(columnName = "localStorageId", id = true)
	protected String _localStorageId;
	
	@DatabaseField(columnName = "volumeId")
	protected String _volumeId;

	@Inject StorageUtils _storageUtils;
	
	/**
	 * An integer to hold the designated reference for the currently cached version on the server
	 * This is an internal tracking mechanism only and dissociated from the displayed version
	 */
	@DatabaseField(columnName = "currentServerVersion")
	protected int _currentServerVersion = -1;
	
	/**
	 * An integer to hold the designated reference for the currently installed version
	 * This is an internal tracking mechanism only and dissociated from the displayed version
	 */
	@DatabaseField(columnName = "installedVersion")
	protected int _installedVersion = -1;

	@DatabaseField(columnName = "isInstalled")
	protected boolean _isInstalled = false;
	
	/**
	 * Boolean flag used to indicate whether or not this content may be persisted
	 */
	@DatabaseField(columnName = "shouldPersist")
	protected boolean _shouldPersist = true;
	
	/**
	 * Convenience object to determine if the lazy getCurrentStateChangingOperation method as been called.
	 */
	private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
	
	/**
	 * This is the {@link Operation} that is changing the state of this content
	 */
	@DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
	protected Operation<?> _currentStateChangingOperation = null;
	
	/**
	 * An abstract {@link File} location for the temporary location of downloading or otherwise handling an asset on the file system.<br/>
	 */
	@DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
	protected File _tempFile = null;
	
	/**
	 * An abstract {@link File} location for the permanent location of downloading or otherwise handling an asset on the file system.<br/>
	 */
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;
	
	/***
	 * Whether the current state of the object has been written to the database.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	
	/********************************************************** Transient Objects **********************************************************/
	/**
	 * Dependency Injected members of this object.<br/>
	 * They are not persisted
	 */
	@Inject SignalFactory _signalFactory;
	@Inject PersistenceManager _persistenceManager;
	@Inject BackgroundExecutor _executor;
	@Inject FileUtils _fileUtils;
	
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	/**
	 * The signal dispatched when the properties of this content change
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
	
	/**
	 * Holds the current key for this object.
	 * A new key is created when a state changing operation completes.
	 */
	protected ModificationKey modificationKey = new ModificationKey();
	
	/**
	 * This is the {@link ReentrantReadWriteLock} for this object.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	
	/**
	 * The convenience {@link Lock} for reading.
	 */
	protected final Lock _readLock = _lock.readLock();
	
	/**
	 * The convenience {@link Lock} for writing.
	 */
	protected final Lock _writeLock = _lock.writeLock();
	
	/**
	 * Holds the currently active {@link Operation}s
	 */
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

	/**
	 * Whether {@link #postConstruct()} has already run
	 */
	private boolean _hasPostConstructed = false;
	
	/**
	 * Used when loading an existing row: the object already matches the database, so it starts as
	 * persisted and the state changing operation is loaded lazily on first access.
	 */
	ContentImpl() {
		_persisted.set(true);
	}
	
	/**
	 * Creates a brand new content with a random UUID as its id; it is unpersisted and has no
	 * stored operation to lazy load.
	 */
	public ContentImpl(NewInstanceKey instanceKey) {
		_localStorageId = UUID.randomUUID().toString(); 
		_haveLoadedCurrentStateChangingOperation.set(true);
		_persisted.set(false);
	}
	
	/***
	 * Puts this object into the DAO's object cache without notifying listeners.
	 */
	protected void addToCache(Class<T> clazz) {
		try {
			// The cast assumes the DAO was set up with a ModelObjectCache; any other cache type
			// fails here with a ClassCastException.
			ModelObjectCache cache = (ModelObjectCache) this.getInternalDao().getObjectCache();
			cache.silentPut(clazz, _localStorageId, this.getTyped());
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
		}
	}
	
	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
	}
	
	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}
	
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			// The lock covers only the field read; callers iterate or change the live map without
			// this lock.
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}
	
	public Operation<?> getCurrentStateChangingOperation() {
		return _getCurrentStateChangingOperation();
	}

	/**
	 * This is the method that lazy loads the {@link Operation}
	 * 
	 * @return	the current state changing {@link Operation}<br/>
	 * 			<code>null</code> if there is no current state changing {@link Operation} 	
	 */
	protected Operation<?> _getCurrentStateChangingOperation() {
		// The lazy load runs at most once, because getAndSet flips the flag before the load; a
		// failed load is not retried.
		synchronized (_haveLoadedCurrentStateChangingOperation) {
			if(_haveLoadedCurrentStateChangingOperation.getAndSet(true) == false) {
				// We have not yet loaded the currentStateChangingOperation
				if (_currentStateChangingOperation != null) {
					try {
						// The stored field holds only an id stub, so it is swapped for the full
						// Operation; if none is found the field becomes null.
						_currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
						if (_currentStateChangingOperation != null) {
							_currentStateChangingOperation.setOwner(this);
							_currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
						}
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
					}
				}
			}
		}
		
		// A caller that holds the write lock, as registerOperation does, can still take this read
		// lock because the lock is reentrant.
		_readLock.lock();
		try {
			return _currentStateChangingOperation;
		} finally {
			_readLock.unlock();
		}
	}
	
	@Override
	public void registerOperation(Operation<?> operation) {
		List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		// Calculated values are taken before any change so the flags changed by this step can be
		// reported afterwards.
		Queue<Object> oVals = null;
		try {
			oVals = getCalculatedPropertyValues();
			if (operation.isStateChanging()) {
				Operation<?> existingStateChange = _getCurrentStateChangingOperation();
				// A different state changing operation is rejected; one with the same id is taken
				// as the same operation, so registering again is allowed.
				if (existingStateChange != null && !existingStateChange.equals(operation) && existingStateChange.getId() != null && !existingStateChange.getId().equals(operation.getId())) {
					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
				}
				
				if (_getCurrentStateChangingOperation() != operation) {
					_currentStateChangingOperation = operation;
					_persisted.set(false);					
					changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _getCurrentStateChangingOperation());
				}
				// The operation is given the current key, which allows it to call the key-guarded
				// setters until it completes.
				operation.provideKey(modificationKey);
				
				if (changes != null) {
					backgroundPersist();
				}
			}
			_currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
			// Dispatch runs after the write lock is released, so listeners can read this content
			// without blocking.
			if (changes != null) {
				changes.addAll(getCalculatedChanges(oVals));
				_changedSignal.dispatch(changes);
			}
		}
	}

	/**
	 * Persisting runs on the executor so the caller, who holds the write lock, does not wait for
	 * the database.
	 */
	private void backgroundPersist() {
		Runnable persistRunnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					ContentImpl.this.persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
				}
			}
		};
		_executor.execute(new FutureTask<Void>(persistRunnable, null));
	}
	
	@Override
	public void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		List<PropertyChange<T>> changes = null;
		Queue<Object> oVals = null;
		try {
			oVals = getCalculatedPropertyValues();
			_currentOperations.remove(operation.getId());
			if (_getCurrentStateChangingOperation() == operation) {
				_currentStateChangingOperation = null;
				_persisted.set(false);
				// A new key voids the one the finished operation held, so it can no longer change
				// this content.
				modificationKey = new ModificationKey();
				changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
			}
		} finally {
			_writeLock.unlock();
			if (changes != null) {
				changes.addAll(getCalculatedChanges(oVals));
				_changedSignal.dispatch(changes);
			}
		}
		
		// Persisting runs after the lock is released and after listeners have been notified.
		try {
			persist();
		} catch (SQLException sqle) {
			DpsLog.e(DpsLogCategory.DATABASE, sqle, "Unable to persist content [%s]", this);
		}
	}
	
	/***
	 * Gets the Current Server Version
	 * 
	 * Content Impls are not responsible for determining the available version, only storing it
	 * @return
	 */
	public int getCurrentServerVersion() {
		_readLock.lock();
		try {
			return _currentServerVersion;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void markForDeletion(ModificationKey modificationKey) {
		if(!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		// The old value is read after the write lock is taken so that it matches the value being
		// replaced.
		int oldVal = _currentServerVersion;
		List<PropertyChange<T>> changes = null;
		Queue<Object> oVals = null;
		try {
			oVals = getCalculatedPropertyValues();
			// Setting -1 means no server version, which makes canUpdate false.
			_currentServerVersion = -1;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
			changes = PropertyChange.createList(this, "currentServerVersion", oldVal, _currentServerVersion);
			changes.addAll(getCalculatedChanges(oVals));
			_changedSignal.dispatch(changes);
		}
	}
	/***
	 * Gets the Currently installed version
	 * 
	 * If a version is installed, then this will be set
	 * @return
	 */
	public int getInstalledVersion() {
		_readLock.lock();
		try {
			return _installedVersion;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * A convenience method to check what is the current install state of the content
	 * Any installed Content impl should return true.
	 * @return
	 */
	public boolean isInstalled() {
		_readLock.lock();
		try {
			return _isInstalled;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Indicates whether or not this content may be persisted
	 * 
	 * @return	{@code true} if the item may be persisted<br/>
	 * 			{@code false} otherwise
	 */
	public boolean shouldPersist() {
		_readLock.lock();
		try {
			return _shouldPersist;
		} finally {
			_readLock.unlock();
		}
	}
	
	/***
	 * Convenience method to check if necessary to allow download
	 * @return
	 */
	public boolean canDownload() {
		if (!isNewStateChangingOperationAllowed()) {
			return false;
		}
		
		_readLock.lock();
		try {
			// Download is allowed only when nothing is installed and no version has been recorded.
			if (!_isInstalled && _installedVersion == -1) {
				return true;
			}
			
			return false;
		} finally {
			_readLock.unlock();
		}
	}
	
	/***
	 * Convenience method to check if necessary to allow removal of the local files, while the underlying item is still entitled
	 * @return
	 */
	public boolean canArchive() {
		if (!isNewStateChangingOperationAllowed()) {
			return false;
		}
		
		_readLock.lock();
		try {
			if (_isInstalled == true) {
				return true;
			}
			
			return false;
		} finally {
			_readLock.unlock();
		}
	}
	
	/***
	 * Convenience method to check if necessary to allow update
	 * @return
	 */
	public boolean canUpdate() {
		if (!isNewStateChangingOperationAllowed()) {
			return false;
		}
		
		_readLock.lock();
		try {
			// Update needs both versions known and different, e.g. installed 3 and server 5 gives
			// true, while server -1 gives false.
			if(_installedVersion > -1) {
				if(_currentServerVersion != -1) {
					if(_installedVersion != _currentServerVersion) {
						return true;
					}
				}
			}			
			return false;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void setInstalledVersion(ModificationKey modificationKey, int version) {
		if(!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		ArrayList<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			if (_installedVersion != version) {
				Queue<Object> oVals = getCalculatedPropertyValues();
				changes.add(new PropertyChange<T>(this, "installedVersion", _installedVersion, version));
				_installedVersion = version;
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(oVals));
			}
		} finally {
			_writeLock.unlock();
			if (changes.size() > 0) {
				_changedSignal.dispatch(changes);
			}
		}
	}
	
	public void setInstalled(ModificationKey modificationKey, boolean installed) {
		if(!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		// This check and the calculated values are read before the write lock is taken.
		if (_isInstalled != installed) {
			ArrayList<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
			Queue<Object> oVals = getCalculatedPropertyValues();
			changes.add(new PropertyChange<T>(this, "isInstalled", _isInstalled, installed));
			_writeLock.lock();
			try {
				_isInstalled = installed;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
				changes.addAll(getCalculatedChanges(oVals));
				if (changes.size() > 0) {
					_changedSignal.dispatch(changes);
				}
			}
		}
	}
	
	public void setShouldPersist(ModificationKey modificationKey, boolean shouldPersist) {
		if(!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		if (_shouldPersist != shouldPersist) {
			_writeLock.lock();
			try {
				_shouldPersist = shouldPersist;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}
	}
	
	/**
	 * Returns the temporary {@link File} for this content
	 * 
	 * @return	the temporary {@link File} for this content
	 * @throws IOException 
	 * @throws	IllegalArgumentException	if the provided {@link ModificationKey}
	 * 										doesn't match the current {@link ModificationKey}
	 */
	public File getTempFile(ModificationKey modificationKey) throws IOException {
		// The write lock is taken because this getter may create and set the temp file.
		_writeLock.lock();
		try {
			if (!validateKey(modificationKey)) {
				throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
			}
			// A new temp file is made in the app cache dir when none exists or the old file has
			// been removed; the new path marks the object unpersisted.
			if (_tempFile == null || !_tempFile.exists()) {
				File cacheDir = MainApplication.getAppContext().getCacheDir();
				_tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheDir);
				_persisted.set(false);
				
			}
			return _tempFile;
		} finally {
			_writeLock.unlock();
		}
	}
	/**
	 * Returns the root {@link File} for this content on its storage volume
	 * 
	 * @return	the root {@link File} for this content, or <code>null</code> if no storage location is available
	 */
	public File getRoot() {
		_writeLock.lock();
		try {
			if (_root == null) {
				// With no volume id set, a path on the selected volume is returned but not stored,
				// so the root is only fixed once a volume id exists.
				if (_volumeId == null) {
					StorageLocation location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
					if (location != null) {
						File selectedFileLocation = location.getFile();
						if (selectedFileLocation == null) {
							return null;
						}
						return _fileUtils.createFile(selectedFileLocation, this.getLocalStorageId());
					} else {
						return null;
					}
				} else {
					StorageLocation location = _storageUtils.getLocation(_volumeId);
					if (location != null) {
						File selectedFileLocation = location.getFile();
						if (selectedFileLocation == null) {
							return null;
						}
						// The root is cached and persisted only when it is built from the
						// content's own volume id.
						_root = _fileUtils.createFile(selectedFileLocation, this.getLocalStorageId());
						_persisted.set(false);						
					} else {
						return null;
					}
				}
			}
			return _root;
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}

	public void setVolumeId(ModificationKey key, String volumeId) {
		if(!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		try {
			if (Objects.equal(volumeId, _volumeId) == false) {
				_volumeId = volumeId;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	public String getVolumeId() {
		_readLock.lock();
		try {
			return _volumeId;
		} finally {
			_readLock.unlock();
		}
	}
	/**
	 * Returns a {@link Signal} that dispatches when the properties of this content change
	 * @return	a {@link Signal} that dispatches when the properties of this content change 
	 */
	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

	public boolean isNewStateChangingOperationAllowed() {
		return (_getCurrentStateChangingOperation() == null);
	}
	
	/**
	 * Gets the Values for the calculated Properties
	 * @return The listing of values, in Order, for each of the calculated properties
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		// The order here (download, archive, update) must match the order in which
		// getCalculatedChanges removes the values.
		Queue<Object> _calculatedValues = new LinkedList<Object>();
		_calculatedValues.add(canDownload());
		_calculatedValues.add(canArchive());
		_calculatedValues.add(canUpdate());
		return _calculatedValues;
	}
	
	/**
	 * Compares the listing of old values, in Order, for each of the calculated properties, to the 
	 * now new values, and adds changes for each of them
	 * @param oldValues The listing of prior values, in order, for each of the calculated properties
	 * @return A list of the changed values
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		
		Object oldVal;
		// A missing or short queue is rejected before each remove; the values are Booleans, so
		// none can be null.
		if (oldValues.peek() == null) {
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}
		if (((Boolean)(oldVal = oldValues.remove())).booleanValue() != canDownload()) {
			changes.add(new PropertyChange<T>(this, "canDownload", oldVal, canDownload()));
		}
		if (oldValues.peek() == null) {
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}
		if (((Boolean)(oldVal = oldValues.remove())).booleanValue() != canArchive()) {
			changes.add(new PropertyChange<T>(this, "canArchive", oldVal, canArchive()));
		}
		if (oldValues.peek() == null) {
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}
		if (((Boolean)(oldVal = oldValues.remove())).booleanValue() != canUpdate()) {
			changes.add(new PropertyChange<T>(this, "canUpdate", oldVal, canUpdate()));
		}
		
		return changes;
	}

	/**
	 * Takes the new value when it is set and differs, adding its change.
	 */
	protected <V> V changed(List<PropertyChange<T>> changes, String name, V oldValue, V newValue) {
		if (newValue == null || newValue.equals(oldValue)) {
			return oldValue;
		}
		changes.add(new PropertyChange<T>(this, name, oldValue, newValue));
		return newValue;
	}
	/**
	 * Converts the provided {@link Boolean} to its boolean value
	 * @param checked a {@link Boolean} to convert
	 * @return	The {@link Boolean#booleanValue()} or <code>false</code> if <code>null</code>
	 */
	protected boolean safeAssign(Boolean checked) {
		return checked != null ? checked.booleanValue() : false;
	}
	/**
	 * Converts the provided {@link Integer} to its int value or -1 if <code>null</code>
	 * @param checked a {@link Integer} to convert
	 * @return	The {@link Integer#intValue()} or <code>-1</code> if <code>null</code>
	 */
	protected int safeAssign(Integer checked) {
		return checked != null ? checked.intValue() : -1;
	}
	/**
	 * Converts the provided {@link Long} to its long value or -1 if <code>null</code>
	 * @param checked a {@link Long} to convert
	 * @return	The {@link Long#longValue()} or <code>-1</code> if <code>null</code>
	 */
	protected long safeAssign(Long checked) {
		return checked != null ? checked.longValue() : -1;
	}
	
	/***
	 * 
	 * @param modificationKey
	 * @return true if key is valid, false otherwise
	 */
	public boolean validateKey(ModificationKey modificationKey) {
		_readLock.lock();
		try {
			// Keys are compared by identity; only the exact instance handed out by
			// registerOperation passes.
			return modificationKey == this.modificationKey;
		} finally {
			_readLock.unlock();
		}
	}
	
	/***
	 * Returns this object as its typed instance
	 * 
	 * @return The typed reference of this object
	 */
	@SuppressWarnings("unchecked")
	private T getTyped() {
		return (T) this;
	}
	
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// Writes only when there are unsaved changes and the row was not deleted; the flag is
			// set before the write, so a failed write is not retried until the next change.
			if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
				getInternalDao().createOrUpdate(getTyped());
			}
		} finally {
			_readLock.unlock();
		}
	}
	
	public void unpersist() throws SQLException {
		_writeLock.lock();
		try {
			// Deletes at most once; after this persist never writes the object again.
			if(!_unpersisted.getAndSet(true)){
				getInternalDao().delete(getTyped());
				_persisted.set(true);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * Subclasses supply the DAO for their own type, keyed by localStorageId.
	 */
	protected abstract Dao<T, String> getInternalDao() throws SQLException;
}
