/*
 * Download states used in analytics; toString returns the report text, for example DownloadPaused
 * for DOWNLOAD_PAUSED.
 */
package com.prilano.sport.analytics;

public enum FolioDownloadAnalyticsState {

    DOWNLOAD_RUNNING ("DownloadRunning"),
    DOWNLOAD_PAUSED ("DownloadPaused"),
    ;
    
    String _downloadState;
    
    private FolioDownloadAnalyticsState(String name) {
        _downloadState = name;
    }
    
    public String toString() {
        return _downloadState;
    }
}
