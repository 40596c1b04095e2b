/*
 * Bridges a WebView's script and the reading-related native services. The constructor registers
 * seven injected services in the inherited _services table, each keyed by the string its getName
 * returns. The two overrides supply the event type names used for the ready and actions events.
 */
package com.prilano.sport.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator{
	@Inject
	TransactionApi _transactionApi;
	@Inject
	DialogApi _dialogApi;
	@Inject
	DeviceApi _deviceApi;
	@Inject
	ConfigurationApi _configurationApi;
	@Inject
	AnalyticsApi _analyticsApi;
	@Inject
	ReadingApi _readingApi;
	@Inject
	FolioDataApi _folioDataApi;
	
	public ReadingApiMediator(WebView webView) {
		super(webView);
		
		_services.put(_readingApi.getName(), _readingApi);
		_services.put(_transactionApi.getName(), _transactionApi);
		_services.put(_dialogApi.getName(), _dialogApi);
		_services.put(_deviceApi.getName(), _deviceApi);
		_services.put(_configurationApi.getName(), _configurationApi);
		_services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_folioDataApi.getName(), _folioDataApi);
	}

	@Override
	protected String getJsApiReadyEventType() { return "ReadingAPIReady"; }

	@Override
	protected String getJsApiActionsEventType() { return "ReadingAPIActions"; }
}
