package com.prilano.sport.library.operation;

import com.prilano.sport.model.Folio;

/**
 * Interface for classes that manage downloads of folios or assets.
 */
public interface DownloadManager
{

    /**
     * Clear the download queue, except the top object.
     */
    void clearDownloadQueueExceptTop();

    /**
     * Inform the manager that a particular folio has been archived (deleted).
     * @param folio The folio that was archived.
     */
    void informOfArchive(Folio folio);

    /**
     * Monitors the download.
     * @param folioDownloadOperation The download operation that should be monitored.
     */
    void monitor(final BaseFolioDownload<?> folioDownloadOperation);
}
