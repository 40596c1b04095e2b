/*
 * Executor that passes each command to one shared cached thread pool whose threads are named after
 * BackgroundExecutor.
 */
package com.prilano.sport.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

    @Inject
    public BackgroundExecutor() {
    }

    /**
     * A cached pool starts a thread whenever none is idle, with no upper bound, and reuses idle
     * ones.
     */
    private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
