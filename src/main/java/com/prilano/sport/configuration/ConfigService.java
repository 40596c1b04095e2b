/*
 * Fetches the viewer-role endpoint map from a remote config service over HTTP and remembers
 * whether any fetch has succeeded. getViewerRoleEndpoints builds the URL and query, sends a
 * conditional request when a previous Last-Modified value is given, hands a successful body to
 * ConfigXmlParser, and returns the endpoints with the new Last-Modified header. Not-modified
 * replies, I/O errors and parse errors are logged rather than thrown, and the caller gets the
 * default response in those cases.
 */
package com.prilano.sport.configuration;

import com.google.common.base.Strings;
import com.prilano.sport.configuration.exceptions.ConfigParserException;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
class ConfigService
{
	/**
	 * Returned as-is when nothing new was fetched: empty endpoints and a null date then mean
	 * failure or a 304.
	 */
	class ViewerRoleResponse
	{
		String lastModifiedDate = null;
		Map<String, String> endpoints = new HashMap<String, String>(0);
	}
	
	private boolean _hasRetrievedEndpoints = false;
	private ConfigXmlParser _configParser;
	private HttpUtils _httpUtils;
	
	@Inject
	public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils)
	{
		_configParser = configParser;
		_httpUtils = httpUtils;
	}

	public ViewerRoleResponse getViewerRoleEndpoints(String configServiceRoot, String accountId, String integratorId, String lastModifiedDate)
	{
		HttpURLConnection conn = null;
		ViewerRoleResponse response = new ViewerRoleResponse();
		
		final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		queryParams.add(new BasicNameValuePair("role", "viewer"));
		if (!Strings.isNullOrEmpty(integratorId))
		{
			queryParams.add(new BasicNameValuePair("integratorId", integratorId));
		}
		
		try
		{
			// Example: root R with account a1 gives R/1/accounts/a1; without an account it is just
			// R/1.
			String configServiceVersionUrl = configServiceRoot + "/1";
			if (!Strings.isNullOrEmpty(accountId))
			{
				configServiceVersionUrl += "/accounts/" + accountId;
			}
			
			conn = _httpUtils.createConnection(configServiceVersionUrl, queryParams);
			// A null connection skips the request and leaves the default empty response.
			if (conn != null)
			{
				conn.setReadTimeout(5000); // 5 seconds
				
				if (!Strings.isNullOrEmpty(lastModifiedDate))
				{
					// Makes the request conditional, so an unchanged server answer comes back as
					// 304 with no body to parse.
					conn.setRequestProperty("If-Modified-Since", lastModifiedDate);
				}
				
				conn.connect();
				final int responseCode = conn.getResponseCode();
				
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					response.endpoints = _configParser.parseViewerRoles(conn.getInputStream());
					response.lastModifiedDate = conn.getHeaderField("Last-Modified");
					// Stays true once set; a later failed or unchanged fetch never resets it.
					_hasRetrievedEndpoints = true;
				}
				else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode)
				{
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		}
		catch (IOException ioEx)
		{
			DpsLog.e(DpsLogCategory.CONFIG, ioEx, "Error while fetching config endpoints.");
		}
		catch (ConfigParserException ex)
		{
			DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
		}
		finally
		{
			// Runs on every path, including parse failures, so the connection is always released.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		
		return response;
	}

	public boolean hasRetrievedEndpoints()
	{
		return _hasRetrievedEndpoints;
	}
}
