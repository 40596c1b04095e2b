/*
 * Download pathing states for analytics, each tied to a text label that toString returns and
 * fromString maps back.
 */
package com.prilano.sport.analytics;

public enum AnalyticsFolioDownloadPathingState
{
	USER_STARTED("user started"),
	PAUSED_BY_ERROR("paused by error"),
	PAUSED_BY_USER("user paused"),
	PAUSED_BY_DOWNLOAD("paused by another download"),
	FAILED("terminated"),
	CANCELLED("cancelled"),
	COMPLETED("completed"),
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");
	String _downloadStatus;

	AnalyticsFolioDownloadPathingState(String status)
	{
		_downloadStatus = status;
	}

	@Override
	public String toString()
	{
		return _downloadStatus;
	}
	
	/**
	 * Compares against the labels, not the constant names, ignoring case. For example, "Completed"
	 * gives COMPLETED. Null or unmatched text throws IllegalArgumentException.
	 */
	public static AnalyticsFolioDownloadPathingState fromString(String text)
    {
        if (text != null)
        {
            for (AnalyticsFolioDownloadPathingState state : AnalyticsFolioDownloadPathingState.values())
            {
                if (text.equalsIgnoreCase(state.toString()))
                {
                    return state;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
