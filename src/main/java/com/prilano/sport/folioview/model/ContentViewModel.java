/*
 * Abstract base for per-overlay view state: it holds the non-null model and its article, injects
 * its own dependencies on construction, and gives subclasses one read/write lock to guard their
 * mutable fields.
 */
package com.prilano.sport.folioview.model;

import com.prilano.sport.MainApplication;
import com.prilano.sport.model.Article;
import com.prilano.sport.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {
    @Inject
    SignalFactory _signalFactory;

    public final T model;
    public final Article article;

    /**
     * Shared by subclasses; _writeLock and _readLock are the two views of this single lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public enum DispatchChange {
        YES,
        NO
    }

    public ContentViewModel(T overlay, Article article) {
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }

        this.model = overlay;
        this.article = article;
        // Injecting here fills _signalFactory before any subclass field initializers run, so those
        // initializers may use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
