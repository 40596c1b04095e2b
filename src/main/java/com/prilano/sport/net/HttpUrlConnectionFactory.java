package com.prilano.sport.net;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * http connection factory.
 */
@Singleton
public class HttpUrlConnectionFactory {
	
	@Inject
	public HttpUrlConnectionFactory() {
	}
	
	/**
	 * create new http connection object.
	 * @param urlStr a URL associated with this connection object.
	 * @return HttpURLConnection object.
	 */
	public HttpURLConnection createConnection(String urlStr) {
		
		// Stays null if URL parsing or opening the connection fails, so callers must check for
		// null.
		HttpURLConnection conn = null;
		
	    try {
	        URL url = new URL(urlStr);

	        // openConnection does not contact the server yet; the cast assumes an http or https
	        // URL.
	        conn = (HttpURLConnection) url.openConnection();
	        
	    } catch (MalformedURLException e) {            
	    	DpsLog.e(DpsLogCategory.NETWORK, e);
	    } catch (IOException e) {
	    	DpsLog.e(DpsLogCategory.NETWORK, e);
	    }
		
	    return conn;
	}
}
