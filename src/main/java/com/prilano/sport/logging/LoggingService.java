/*
 * Builds client-event error reports and sends them as an HTTP request to a logging endpoint read
 * from settings. The detailed logClientEvent flattens article, size, reason and payload details
 * into a "key=value" string, then hands it as the data argument to the short overload. That
 * overload puts the external error code and error type into a description string and queues
 * sendClientEvent on the background executor. sendClientEvent resolves the endpoint, adds the
 * device and account parameters, attaches only the non-empty extras, makes the request with a
 * 5-second read timeout and logs the outcome instead of throwing.
 */
package com.prilano.sport.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.HttpUtils;
import com.prilano.sport.utils.UriUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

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

/**
 * Facade for LoggingService API
 */
@Singleton
public class LoggingService {

	/**
	 * Filled by field injection after construction. No method here may run before that.
	 */
	@Inject SettingsService _settingsService;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject BackgroundExecutor _backgroundExecutor;

	@Inject
	public LoggingService() { }

	/**
	 * toString returns the wire code that sendClientEvent sends as the "code" parameter.
	 */
	public enum ClientEvent {
		VIEWER_ISSUELIST_ERROR			("ViewerIssueListError"),
		VIEWER_CATALOG_ERROR			("ViewerCatalogError"),
		VIEWER_MANIFEST_ERROR			("ViewerManifestError"),
		VIEWER_ARTICLE_ERROR			("ViewerArticleError"),
		VIEWER_ENTITLEMENT_REJECTION	("ViewerEntitlementRejection"),
		VIEWER_LIBRARYUPDATE_FAILED     ("ViewerLibraryUpdateFailed"),
		VIEWER_FOLIOPURCHASE_ERROR		("ViewerFolioPurchaseError"),
		VIEWER_RECEIPT_ERROR			("ViewerReceiptError"),
		ISSUE_DOWNLOAD_STARTED			("IssueDownloadStarted");

		private String _event;

		private ClientEvent(String theEvent){
			this._event = theEvent;
		}
		@Override
		public String toString() {
			return _event;
		}
	}

	/**
	 * toString supplies the value for the "errorType" entry in the description.
	 */
	public enum ClientEventErrorType {
		XML_PARSE("xmlParse"),
		JSON_PARSE("jsonParse"),
		INCOMPLETE_DOWNLOAD("jsonParse"),
		ENTITLEMENT("entitlement"),
		FAILURE_RESPONSE("failureResponse"),
		MISSING_DATA("missingData"),
		EXTRACTION("extraction"),
		VALIDATE("validate"),
		UNAVAILABLE("unavailable"),
		UNCATELOGED("uncateloged"),
		REGISTER_DEVICE("registerDevice");

		private String _type;

		private ClientEventErrorType(String type){
			this._type = type;
		}
		@Override
		public String toString() {

			return _type;
		}
	}

	/**
	 * toString supplies the value for the "underlayingReason" entry in the detailed data string.
	 */
	public enum ClientEventUnderlyingReason {
		CANNOT_PARSE_RESPONSE("CannotParseResponse"),
		REQUEST_FAILED("RequestFailed"),
		MD5_MISMATCH("MD5Mismatch"),
		ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),
		CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
		ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),
		FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
		ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"),
		CANNOT_ADD_RECEIPT("CannotAddReceipt"),
		PURCHASE_FAILED("PurchaseFailed"),
		CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),
		MISSING_PURCHASE_INFO("MissingPurchaseInfo"),
		WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
		USER_NOT_SIGNED_IN("UserNotSignedIn"),
		PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
		CANNOT_CONTACT_STORE("CannotContactStore"),
		CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
		CANNOT_FIND_RECEIPT("CannotFindReceipt"),
		BILLING_SERVICE_FAILURE("BillingServiceFailure"),
		INVALID_BROKER("InvalidBroker"),
		ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
		PUBLICATION_CONFIGURATION("PublicationConfiguration"),
		UNKNOWN("unknown"),
		INVALID_PURCHASE("InvalidPurchase");

		private String _reason;

		private ClientEventUnderlyingReason(String reason){
			this._reason = reason;
		}
		@Override
		public String toString() {
			return _reason;
		}
	}

	public static class ClientEventPayload {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;

        /**
         * Null fields are put in as null values, and getKeyValuePairsString then leaves them out.
         */
        public Map<String, String> getPropertiesMap() {
            Map<String, String> result = new HashMap<String, String>();
            result.put("httpStatusCode",      this.httpStatusCode);
            result.put("httpStatusString",    this.httpStatusString);
            result.put("message",             this.message);
            result.put("requestUrl",          this.requestUrl);
            result.put("entitlementTicket",   this.entitlementTicket);
            return result;
        }
    }

	/**
	 * A null event or error type becomes null instead of throwing. A null event string is later
	 * left out of the request. For example, code "E1" with JSON_PARSE gives "externalErrorCode=E1
	 * errorType=jsonParse", in HashMap iteration order.
	 */
	public void logClientEvent(final String issueId, final ClientEvent event, final String externalErrorCode, final ClientEventErrorType errorType, String data){
		String eventString = event == null ? null : event.toString();
		Map<String,String> errorDetails = new HashMap<String, String>();
		errorDetails.put("externalErrorCode", externalErrorCode);
		errorDetails.put("errorType", errorType == null ? null : errorType.toString());
		String errorString = getKeyValuePairsString(errorDetails);
		sendClientEventInBackground(issueId, eventString, errorString, data);
	}

	/**
	 * The flattened details go to the short overload's data parameter, not to its description. For
	 * example, articleId "a7" and reason MD5_MISMATCH with everything else null give "articleId=a7
	 * underlayingReason=MD5Mismatch", in HashMap order.
	 */
	public void logClientEvent(final String issueId, final ClientEvent event, final String externalErrorCode, final ClientEventErrorType errorType, final String integratorId, final String articleId, final String expectedSize, final String actualSize, final ClientEventUnderlyingReason reason, final ClientEventPayload payload){
		Map<String,String> errorDetails = new HashMap<String, String>();
		errorDetails.put("articleId", articleId);
		errorDetails.put("integratorId", integratorId);
		errorDetails.put("responseSizeActual", actualSize);
		errorDetails.put("responseSizeExpected", expectedSize);
		errorDetails.put("underlayingReason", reason == null ? null : reason.toString());
		String errorString = getKeyValuePairsString(errorDetails);
		if(payload != null)
			errorString = errorString + " " + getKeyValuePairsString(payload.getPropertiesMap());
		logClientEvent(issueId, event, externalErrorCode, errorType, errorString);
	}

	public LoggingServiceParameterBuilder createLogBuilder() {
		return new LoggingServiceParameterBuilder(this);
	}

	/**
	 * Returns at once. The request runs later on the executor thread, so callers get no result or
	 * error back.
	 */
	public void sendClientEventInBackground(final String issueId, final String clientEvent,
										 final String errorDetails, final String data) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				sendClientEvent(issueId, clientEvent, errorDetails, data);
			}
		};
		_backgroundExecutor.execute(runnable);
	}

	public void sendClientEvent(String issueId, String clientEvent,
								 String errorDetails, String data) {
		String serviceUrl = getServiceUrl();

		// Without a configured endpoint the event is dropped silently.
		if (Strings.isNullOrEmpty(serviceUrl)) {
			return;
		}

		HttpURLConnection connection = null;

		// The default client and account parameters come first. Each optional parameter is added
		// only when it is non-null and non-empty.
		List<NameValuePair> parameters = getDefaultQueryParams();

		if (!Strings.isNullOrEmpty(issueId)) {
			parameters.add(new BasicNameValuePair("issueId", issueId));
		}

		if (!Strings.isNullOrEmpty(clientEvent)) {
			parameters.add(new BasicNameValuePair("code", clientEvent));
		}

		if (!Strings.isNullOrEmpty(errorDetails)) {
			parameters.add(new BasicNameValuePair("description", errorDetails));
		}

		if (!Strings.isNullOrEmpty(data)) {
			parameters.add(new BasicNameValuePair("data", data));
		}

		try {
			String url = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
			connection = _httpUtils.createConnection(url, parameters);
			// A null connection means nothing is sent and nothing is logged.
			if (connection != null) {
				// Only the read timeout is set here, at 5000 ms.
				connection.setReadTimeout(5000);
				connection.connect();
				// getResponseCode waits for the response, so the success or failure log reflects
				// the server's status.
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
				} else {
					DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s",
							connection.getResponseCode(), connection.getURL().toString());
				}
			}
		} catch (IOException e) {
			// IOException is logged and swallowed. Other exception types are not caught here.
			DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
		} finally {
			if (connection != null) {
				// Runs whether or not the request succeeded, releasing the connection after every
				// attempt.
				connection.disconnect();
			}
		}
	}

	protected String getClientVersion() {
		return _deviceUtils.getClientVersion();
	}

	protected List<NameValuePair> getDefaultQueryParams() {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		result.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName())); // name of the device
		result.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
		result.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		result.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
		// accountId is added even when the setting returns null, unlike the optional parameters in
		// sendClientEvent.
		String accountId = _settingsService.getString("AccountId");
		result.add(new BasicNameValuePair("accountId", accountId));

		return result;
	}

	protected String getServiceUrl() {
		String serviceUrl = _settingsService.getString("Endpoints/LoggingService");
		
		// Falls back to the fulfillment origin without adding "loggingservice". A configured
		// endpoint gets that segment appended unless it already ends with it, so
		// ".../loggingservice" is used unchanged.
		if (Strings.isNullOrEmpty(serviceUrl)) {
			serviceUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
		} else if (!serviceUrl.endsWith("loggingservice")) {
			serviceUrl = UriUtils.combinePathParts(serviceUrl, "loggingservice");
		}
		return serviceUrl;
	}

	/**
	 * Joins non-null pairs as "key=value" separated by single spaces. For example, {a=1, b=null}
	 * gives "a=1 ", which the trim turns into "a=1". An empty map, or one with only null values,
	 * gives "".
	 */
	protected String getKeyValuePairsString(Map<String,String> keyValuePairs) {
		String result = "";
		
		for(Map.Entry<String,String> entry : keyValuePairs.entrySet()) {
			if(entry.getValue() != null)
				result += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
		}
		
		if(!Strings.isNullOrEmpty(result))
			result = result.substring(0, result.length() - 1);
		return result;
	}
}
