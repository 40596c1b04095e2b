/*
 * Runs tasks on a bound Android service. execute hands a task straight to the service when one is
 * held; otherwise it queues the task and starts binding, and the _connecting flag stops repeat
 * binds while a bind is pending.
 */
package com.prilano.sport.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public final class AndroidServiceExecutor implements Executor {
    private Context _context;
    private Set<Runnable> _runningTasks;
    private BlockingQueue<Runnable> _queue;
    private ServiceConnection _serviceConnection;
    private AndroidService _service;
    private boolean _connecting;

    @Override
    public synchronized void execute(Runnable command) {
        // Tasks handed to the service are also recorded in the running set.
        if (_service != null) {
            _runningTasks.add(command);
            _service.execute(command);
        } else {
            _queue.add(command);
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    /**
     * A false result from bindService throws instead of marking a bind as pending, so the caller
     * of execute gets the IllegalStateException after its task was already queued.
     */
    private synchronized void connectToAndroidService() {
        if (_service == null) {
            Intent intent = new Intent(_context, AndroidService.class);

            // TODO: Do manual startService for better control

            boolean bound = _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
            if (bound)  {
                _connecting = true;
            } else {
                // TODO: Different type of exception
                throw new IllegalStateException("Unable to bind to background service!");
            }
        }
    }

    /**
     * Service side of the executor: onBind returns its binder and execute forwards each task to
     * the inner executor.
     */
    public static final class AndroidService extends Service {
        public class Binder extends android.os.Binder {

        }

        private Executor _executor;
        private Binder _binder;

        @Override
        public IBinder onBind(Intent intent) {
            return _binder;
        }

        public void execute(Runnable runnable) {
            _executor.execute(runnable);
        }
    }
}
