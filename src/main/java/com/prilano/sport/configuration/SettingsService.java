package com.prilano.sport.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.library.model.Marketplace;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides access to configuration settings through this dependency-injected
 * service. Allow to retrieve the string, boolean and integer value of 
 * the app's settings and performs conversion if necessary.
 * Will also get all of the endpoint after the settings file was loaded.
 */
@Singleton
public class SettingsService {

	/**
	 * Maps each local setting key to the key of the same endpoint in the configuration service's
	 * response. It also marks which keys getString may refresh from the service before reading.
	 */
	static Map<String, String> _endpointMap = new HashMap<String, String>();
	
	static {
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
		_endpointMap.put("Endpoints/LoggingService", "logging");
	}
	
	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;
	private Map<String, Object> _settings;
	private BackgroundExecutor _backgroundExecutor;
	private NetworkUtils _networkUtils;
	
	/**
	 * Sole constructor. (For injection.)
	 */
    @Inject
	public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader, 
			BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
		_configService = configService;
		_localSettingsReader = localSettingsReader;
		_backgroundExecutor = backgroundExecutor;
		_networkUtils = networkUtils;
		// Must load before the getString call below, which reads from _settings.
		_settings = _localSettingsReader.getSettings();
		
		// The service is only contacted when an origin is configured. When offline, the fetch
		// waits for the next network change instead.
		if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
			if (_networkUtils.isOnline()) {
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			} else {
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		} else {
			DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
		}
	}
	
	/**
	 * Keeps the protocol, host and port of the service URL and appends the local setting's path to
	 * the service path. For example, a service path "/v1" and a setting path "/api" give "/v1/api"
	 * on the service host. Query and fragment of both are dropped. If either text fails to parse,
	 * the local setting text is returned unchanged.
	 */
	private String replaceRootPath(String serviceUrlText, String settingText) {
		URL serviceUrl = null;
		URL settingUrl = null;
		
		try {
			serviceUrl = new URL(serviceUrlText);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + serviceUrlText);
			return settingText;
		}
		
		try {
			settingUrl = new URL(settingText);
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + settingText);
			return settingText;
		}
		
		try {
			return (new URL(serviceUrl.getProtocol(), serviceUrl.getHost(), serviceUrl.getPort(), serviceUrl.getPath()+ settingUrl.getPath())).toString();
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
			// Falls back to the bare service URL when the combined parts cannot form a URL.
			return serviceUrl.toString();
		}
	}
	
	private Runnable _endpointSettingsRefresher = new Runnable() {
			// Synchronized so a background run and a synchronous call from getString never fetch
			// at the same time. The flag is checked again inside the lock, so a later caller skips
			// the fetch once an earlier one has succeeded.
			public synchronized void run() {
				if (_configService.hasRetrievedEndpoints() == false) {
					ConfigService.ViewerRoleResponse vre = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"), 
											getString("AccountId"), 
											getString("IntegratorId"), 
											null);
					
					// Checked again because the fetch may fail. Then the local endpoints stay in
					// place and the network handler stays registered for a retry.
					if (_configService.hasRetrievedEndpoints()) {
						DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
						
						// apply endpoints
						for(Map.Entry<String, String> endpointEntry : _endpointMap.entrySet()) {
							DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : "  +  endpointEntry.getKey() + " : " +  vre.endpoints.get(endpointEntry.getValue()) );
							String serviceUrl = vre.endpoints.get(endpointEntry.getValue());
							// replace service path if different
							if ( _settings.containsKey(endpointEntry.getKey()) ) {
								serviceUrl = replaceRootPath(serviceUrl, _settings.get(endpointEntry.getKey()).toString());
							}
							// Overwrites the local value, so later reads return the service
							// endpoint. When no local setting exists, the response value is stored
							// as is, even if null.
							_settings.put(endpointEntry.getKey(), serviceUrl);
						}
						
						// we can stop pay attention to network change event
						_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
					}
				}
			}
		};
		
	/**
	 * Retries the fetch whenever connectivity returns. It is removed only after endpoints were
	 * retrieved.
	 */
	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo information) {
			if ( _networkUtils.isOnline()) {
				// pass the endpoint refresher runnable to the background executor.
				_backgroundExecutor.execute(_endpointSettingsRefresher);						
			}
		}
	};
	
	   
	/**
     * Gets a string representing an app setting.
	 *
	 * An example of usage:
	 * 
	 *     SettingsService settingsService = inject(SettingsService.class);
	 *	   String footprintServiceEndpoint = settingsService.getString("Endpoints/FootprintService");
	 * 
     * @param identifier A path-based identifier for the setting. Hierarchies of settings are 
     * represented by delimiting the names with the forward slash character, e.g. 
     * "FileSettings/SaveNewSessionDelayMs".
     * @return A string representation of the setting's value if one can be found. Returns null otherwise.
     * @see #getInteger
     */
	public String getString(String identifier) {
		// Only endpoint keys may trigger a blocking network fetch on the calling thread.
		// "Endpoints/ConfigurationServiceOrigin" is not in _endpointMap, so the nested lookup does
		// not recurse.
		if ( _endpointMap.containsKey(identifier) ) {
			if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
				if (_networkUtils.isOnline()) {
					// fetch the endpoints synchronously before reading the setting unless they
					// were retrieved; the refresher checks that under its lock, so a read also
					// waits for a background fetch that is still applying them
					
					_endpointSettingsRefresher.run();
				}
			}
		} 
		
		// Values in _settings are Objects. A key holding a non-String value, such as
		// "SupportedRenditions", fails this cast.
		return (String) _settings.get(identifier);
	}
	
	/**
     * Gets an integral number representing an app setting.
	 *
     * @param key A string representation of the setting's name.
     * @return An integral representation of the setting's value if one can be found. Returns null 
	 * otherwise.
     * @see #getString
     */
	public Integer getInteger(String key) {
		String setting = this.getString(key);
		// Returns null both for a missing setting and for text that is not an integer.
		return (setting != null) ? Ints.tryParse(setting) : null;
	}
	
	public Float getFloat(String key) {
		String setting = this.getString(key);
		// Returns null both for a missing setting and for text that is not a float.
		return (setting != null) ? Floats.tryParse(setting) : null;
	}
	
	/**
     * Gets a bool value representing an app setting.
	 *
     * @param key A string representation of the setting's name.
     * @return A boolean representation of the setting's value if one can be found. Returns null 
	 * otherwise.
     * @see #getString
     */
	public Boolean getBoolean(String key) {
		Boolean result = null;
		String setting = this.getString(key);
		
		if (setting != null) {
			// Case-insensitive. Any other text, such as "1" or "yes", yields null.
			if ("true".equalsIgnoreCase(setting))	{
				result = true;
			} else if ("false".equalsIgnoreCase(setting))	{
				result = false;
			} 
		}
		
		return result;
	}
	
	public Marketplace getMarketplace() {
		try {
			// A missing "Marketplace" setting throws here and is mapped to NONE by the catch
			// below.
			return getString("Marketplace").equals("GooglePlay") ? Marketplace.GOOGLE :
			 	   getString("Marketplace").equals("Amazon") ? Marketplace.AMAZON :
			 	   getString("Marketplace").equals("Samsung") ? Marketplace.SAMSUNG :
			 	   Marketplace.NONE;
		} catch (Throwable t) {
			return Marketplace.NONE;
		}
	}
	
	public Collection<TargetDimension> getSupportedRenditions() {
		// Unchecked cast. The local settings must store a TargetDimension collection under this
		// key.
		return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
	}
	
	public String getSupportedRenditionsAsServerString() {
		final Collection<TargetDimension> renditions = getSupportedRenditions();
		// A missing or empty collection yields null, not an empty string. Items are joined by
		// their toString.
		if (renditions != null && renditions.size() > 0) {
			return Joiner.on(",").join(renditions);
		}
		return null;
	}

	public boolean isAdobeContentViewer() {
		// True when no AccountId is set, whether null or empty.
		return Strings.isNullOrEmpty(getString("AccountId")) == true;
	}
}
