/*
 * Download error kinds for analytics; toString returns each constant's display label instead of
 * its name.
 */
package com.prilano.sport.analytics;

public enum AnalyticsFolioDownloadErrorType
{
	NETWORK_ERROR			("Network Error"),
	DISK_ERROR				("Disk Space Error"),
	VIEWER_ERROR			("Viewer Error"),
	FULFILLMENT_ERROR		("Fulfillment Service Error");

	String _errorType;

	AnalyticsFolioDownloadErrorType(String errorType)
	{
		_errorType = errorType;
	}

	@Override
	public String toString()
	{
		return _errorType;
	}
}
