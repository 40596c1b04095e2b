package com.prilano.sport.logging;

/**
 * Collects client-event fields through chained setters and passes them to a LoggingService. send()
 * uses the detailed logClientEvent with the article, reason and payload fields. send(String) uses
 * the short overload and passes only the issue, event, error code and error type along with the
 * given data.
 */
public class LoggingServiceParameterBuilder {

	private LoggingService.ClientEvent _event;
	private LoggingService.ClientEventErrorType _errorType;
	private LoggingService.ClientEventUnderlyingReason _reason;
	private LoggingService.ClientEventPayload _payload;
	private String _issueId;

	private String _articleId = null;
	/**
	 * Defaults to "" rather than null, so the description still gets the entry
	 * "externalErrorCode=" when the code is never set.
	 */
	private String _externalErrorCode = "";
	private String _integratorId = null;

	private String _responseSizeExpected = null;
	private String _responseSizeActual = null;

	private LoggingService _service;

	/**
	 * The service receives every send call. The builder keeps no other link to it.
	 */
	public LoggingServiceParameterBuilder(LoggingService service){
		this._service = service;
	}

	/**
	 * Each setter overwrites its field and returns this, so calls can be chained in any order
	 * before send.
	 */
	public LoggingServiceParameterBuilder setIssueId(String issueId) {
		this._issueId = issueId;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event) {
		this._event = event;
		return this;
	}

	public LoggingServiceParameterBuilder setExternalErrorCode(String code) {
		this._externalErrorCode = code;
		return this;
	}

	public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType type){
		this._errorType = type;
		return this;
	}

	public LoggingServiceParameterBuilder setArticleId(String articleId) {
	    this._articleId = articleId;
	    return this;
	}

	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
	    this._reason = reason;
	    return this;
	}

	public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
	    this._payload = payload;
	    return this;
	}

	public void send() {
		// Unset fields pass as null, which logClientEvent leaves out of the data string.
		this._service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _reason, _payload);
	}

	public void send(String data) {
		// The article id, reason and payload set on this builder are not sent here. The data
		// string is passed through unchanged.
		this._service.logClientEvent(this._issueId, this._event, this._externalErrorCode, this._errorType, data);
	}
}
