/*
 * Tracks running operations in a signaling map keyed by operation id, guarded by a read/write
 * lock, and generates ids for operations registered without one. Ids are produced ahead of time on
 * the injected BackgroundExecutor: the constructor queues the first UUID task, and each
 * generateOperationId call takes that result and queues the next one. As a result, an id request
 * usually waits only for a task that has already finished.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.signal.collection.SignalingHashMap;
import com.prilano.sport.signal.collection.SignalingMap;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {

	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();	
	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	private FutureTask<String> _uuidRequest = null;
	private Callable<String> _uuidCallable = new Callable<String>() {
		@Override
		public String call() throws Exception {
			// Produces ids such as "Native-" followed by the 36-character string form of a random
			// UUID.
			return "Native-" + UUID.randomUUID();
		}
	};
	
	BackgroundExecutor _executor;

	@Inject
	public OperationManager(BackgroundExecutor executor) {
		_executor = executor;
		// Prefetches the first id on the background executor, so the first registration usually
		// does not wait for UUID generation.
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);
	}

	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			// The read lock covers only fetching the field; callers receive the live map itself,
			// not a copy, and any later reads of it happen outside the lock.
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}
	
	void registerOperation(Operation<?> operation) {
		_writeLock.lock();
		try {
			// Id generation runs under the write lock, so two registrations never take the same
			// prefetched task or replace _uuidRequest at the same time.
			if (operation.getId() == null) {
				try {
					operation.setId(generateOperationId());
				} catch (InterruptedException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
			}
			_currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
		}
	}
	
	void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {
			// Removal goes by the operation's current id, so the id must not change between
			// registerOperation and operationComplete.
			_currentOperations.remove(operation.getId());
		} finally {
			_writeLock.unlock();
		}		
	}

	private String generateOperationId() throws InterruptedException, ExecutionException {
		try {
			// Blocks until the background task finishes if it has not done so yet.
			return _uuidRequest.get();
		} finally {
			// The finally block queues a fresh task even when get throws, because a FutureTask
			// runs only once and the old task cannot yield another id.
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
	}
}
