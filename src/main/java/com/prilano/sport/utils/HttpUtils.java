package com.prilano.sport.utils;

import com.google.common.base.Strings;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * A class for creating HttpUrlConnection instances and crafting http requests.
 */
@Singleton
public class HttpUtils {

	/*************
	 * Constants *
	 *************/

	//** The default timeout for establishing a connection (10sec). */
	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	
	//** The default timeout for reading from a connection (60 sec). */
	private static final int DEFAULT_READ_TIMEOUT = 60000;

	/*************************
	 * Injected dependencies *
	 *************************/

	@Inject
	HttpUrlConnectionFactory _httpFactory;

	/*********************************
	 * Class construction and set up *
	 *********************************/
	
	@Inject
	public HttpUtils() { }

	/***********************
	 * Public class access *
	 ***********************/

	/**
	 * Determines if the specified HTTP response code indicates that success
	 * (i.e., the request was received and understood, and accepted).
	 * 
	 * @param responseCode
	 *            The response code.
	 * @return True if the response code indicates success, false otherwise.
	 */
	public static boolean isHttpSuccessful(final int responseCode) {
		// If the value of the response code is in the range 2XX, content should
		// have been received
		return responseCode >= HttpURLConnection.HTTP_OK
				&& responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
	}

	/**
	 * Determines if the specified HTTP response indicates an error.
	 * 
	 * @param responseCode
	 *            The response code.
	 * @return True if the response code indicates an error, false otherwise.
	 */
	public static boolean isHttpError(final int responseCode) {
		// If the value of the response code is in the range 4XX to 5XX, an HTTP
		// error occurred
		return responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
				&& responseCode < 600;
	}
	
	/**
	 * Check if the response code indicates it can potentially support range
	 * requests, ie: "Partial Content"
	 * 
	 * @param responseCode
	 *            The response code
	 * @return true if the response code indicates that it supports range
	 *         requests (206), false otherwise.
	 */
	public static boolean canSupportRange(final int responseCode) {
		return responseCode == HttpURLConnection.HTTP_PARTIAL;
	}

	/**
	 * Creates an HttpUrlConnection that always requests a byte range.
	 * 
	 * @param url
	 *            The URL to open.
	 * @param parameters
	 *            The parameters to append to the URL.
	 * @param offset
	 *            The read offset.
	 * @return The url connection.
	 */
	public HttpURLConnection createConnection(final String url, final List<NameValuePair> parameters, final long offset) {
		// The true flag sends a Range header even at offset 0, as "bytes=0-".
		return createConnection(url, parameters, null, null, null, "GET", offset, true);
	}
	
	/**
	 * Creates an HttpUrlConnection.
	 * 
	 * @param url
	 *            The URL.
	 * @param params
	 *            The parameters.
	 * @return The newly created {@code HttpURLConnection} instance, or
	 *         alternatively null if the connection could not be opened for any
	 *         reason.
	 */
	public HttpURLConnection createConnection(final String url, final List<NameValuePair> params) {
		return createConnection(url, null, params, "GET");
	}

	/**
	 * Creates an HttpUrlConnection.
	 * 
	 * @param url
	 *            The URL.
	 * @param urlParams
	 *            The URL parameters.
	 * @param postParams
	 *            The POST parameters.
	 * @param headerParams
	 *            The header parameters.
	 * @param requestType
	 *            The request type.
	 * @return The newly created {@code HttpURLConnection} instance, or
	 *         alternatively null if the connection could not be opened for any
	 *         reason.
	 */
	public HttpURLConnection createConnection(final String url, final List<NameValuePair> urlParams, final List<NameValuePair> postParams, final List<Header> headerParams, final String requestType) {
		return createConnection(url, urlParams, postParams, headerParams, requestType, 0);
	}	
	
	/**
	 * Creates an HttpUrlConnection.
	 * 
	 * @param url
	 *            The URL.
	 * @param urlParams
	 *            The URL parameters.
	 * @param postParams
	 *            The POST parameters.
	 * @param requestType
	 *            The request type.
	 * @return The newly created {@code HttpURLConnection} instance, or
	 *         alternatively null if the connection could not be opened for any
	 *         reason.
	 */
	public HttpURLConnection createConnection(final String url, final List<NameValuePair> urlParams, final List<NameValuePair> postParams, final String requestType) {
		return createConnection(url, urlParams, postParams, requestType, 0);
	}
	
	/**
	 * Creates an HttpUrlConnection.
	 * 
	 * @param url
	 *            The URL.
	 * @param urlParams
	 *            The URL parameters.
	 * @param postParams
	 *            The POST parameters.
	 * @param requestType
	 *            The request type.
	 * @param offset
	 *            The read offset.
	 * @return The newly created {@code HttpURLConnection} instance, or
	 *         alternatively null if the connection could not be opened for any
	 *         reason.
	 */
	public HttpURLConnection createConnection(final String url, final List<NameValuePair> urlParams, final List<NameValuePair> postParams, final String requestType, final long offset) {
		return createConnection(url, urlParams, postParams, null, requestType, offset);
	}

	/**
	 * Creates an HttpUrlConnection. For requests other than POST, the POST
	 * parameters are appended to the URL together with the URL parameters.
	 * 
	 * @param url
	 *            The URL.
	 * @param urlParams
	 *            The URL parameters.
	 * @param postParams
	 *            The POST parameters.
	 * @param headerParams
	 *            The header parameters.
	 * @param requestType
	 *            The request type.
	 * @param offset
	 *            The read offset.
	 * @return The url connection.
	 */
	public HttpURLConnection createConnection(final String url, final List<NameValuePair> urlParams, final List<NameValuePair> postParams, final List<Header> headerParams, final String requestType, final long offset) {
		HttpURLConnection conn = null;

		// For non-POST requests, body parameters go into the query string with the POST parameters
		// first, and the body string is left empty.
		if (!requestType.equals("POST") && postParams != null && !postParams.isEmpty()) {
			final List<NameValuePair> allParams = new ArrayList<NameValuePair>();
			allParams.addAll(postParams);
			if (urlParams != null) {
				allParams.addAll(urlParams);
			}
			conn = createConnection(url, allParams, "", headerParams, requestType, offset);
		}
		else {
			// For POST, or when there are no post parameters, the params are form-encoded into the
			// body; null post parameters encode to "" and so write no body.
			conn = createConnection(url, urlParams, encodeUrlParameters(postParams), headerParams, requestType, offset);
		}

		return conn;
	}

	/**
	 * Creates an HTTP connection
	 * 
	 * @param url
	 *            The url
	 * @param urlParams
	 *            The url parameters
	 * @param postString
	 *            The parameters for the body of the POST message
	 * @param headerParams
	 *            The headers to add to the request.
	 * @param requestType
	 *            The request type (e.g. "POST" or "GET")
	 * @param offset
	 *            The read offset
	 * @return The url connection.
	 */
	public HttpURLConnection createConnection(final String url, final List<NameValuePair> urlParams, final String postString, final List<Header> headerParams, final String requestType, final long offset) {
		return createConnection(url, urlParams, postString, headerParams, "application/x-www-form-urlencoded", requestType, offset);
	}

	/** Creates an HTTP connection */
	public HttpURLConnection createConnection(final String url, final List<NameValuePair> urlParams, final String postString, final List<Header> headerParams, final String postMimeType, final String requestType, final long offset) {
		return createConnection(url, urlParams, postString, headerParams, postMimeType, requestType, offset, false);
	}
	
	/**
	 * Creates an HTTP Connection.
	 * 
	 * @param url
	 *            The base url to connect to.
	 * @param urlParams
	 *            The url parameters.
	 * @param postString
	 *            The post parameters.
	 * @param headerParams
	 *            The headers.
	 * @param postMimeType
	 *            The content type for the request body.
	 * @param requestType
	 *            The type of request (typically GET, or POST).
	 * @param offset
	 *            The read offset.
	 * @param requestFullRange
	 * 			  True to request full range.
	 * @return The HttpUrlConnection created.
	 */
	private HttpURLConnection createConnection(final String url, final List<NameValuePair> urlParams, final String postString, final List<Header> headerParams, final String postMimeType, final String requestType, final long offset, final boolean requestFullRange) {
		DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);
		//Create URL path
		final String urlParamsString = encodeUrlParameters(urlParams);
		// "?" is only added when there are encoded parameters.
		final String newUrl = url + (urlParamsString != null && !urlParamsString.isEmpty() ? "?" + urlParamsString : "");
		// The factory may return null, and then null is returned without setup.
		HttpURLConnection conn = _httpFactory.createConnection(newUrl);
		OutputStream os = null;
		if (conn != null) {
			try {
				//Set timeout
				conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
				conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
				//Set the request type
				conn.setRequestMethod(requestType);
				//Request a byte range if the offset is set
				if (offset > 0 || requestFullRange) {
					conn.addRequestProperty("Range", "bytes=" + offset + "-");
				}
				//Add custom headers
				if (headerParams != null) {
					for (final Header header : headerParams) {
						conn.addRequestProperty(header.getName(), header.getValue());
					}
				}
				//Write Post strings if requested
				if (!Strings.isNullOrEmpty(postString)) {
					final String contentType = Strings.isNullOrEmpty(postMimeType) ? "application/x-www-form-urlencoded" : postMimeType;
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", contentType);							
					// The length counts bytes in the platform default charset, the same encoding
					// write() uses below, so the two agree.
					conn.setRequestProperty("Content-Length", ""+Integer.toString(postString.getBytes().length));
					os = conn.getOutputStream();
					os.write(postString.getBytes());
					os.flush();
				}
			} catch (IOException e) {
				//in case of a failure, close the output stream
				DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
				if(os != null){
					try {
						os.close();
					} catch (IOException e1) {
						DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
					}
				}
			}				
		}
		return conn;
	}

	/**
	 * Creates a url-encoded string from {@code parameters}.
	 * 
	 * @param parameters
	 *            The parameters.
	 * @return The url-encoded string.
	 */
	public String encodeUrlParameters(final List<NameValuePair> parameters) {
		// Null parameters encode to an empty string, never null.
		return parameters != null ? URLEncodedUtils.format(parameters, "utf-8") : "";
	}

}
