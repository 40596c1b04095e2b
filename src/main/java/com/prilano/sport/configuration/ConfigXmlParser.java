/*
 * Parses the viewer-roles XML from the config service into a flat map from endpoint name to URL.
 * parseViewerRoles walks the children of the root result element and merges two sources: plain
 * name/text pairs from endpoints, and the single chosen sign-in URL from apis. parseApis picks the
 * highest api version inside the supported range, and parseApi derives that version's URL. Parse
 * and I/O errors are wrapped in ConfigParserException, and the input stream is closed on every
 * path.
 */
package com.prilano.sport.configuration;

import com.google.common.base.Strings;
import com.prilano.sport.configuration.exceptions.ConfigParserException;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.utils.BaseXmlParser;
import com.prilano.sport.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser
{
	/**
	 * Inclusive range of api versions parseApis accepts; a version below the minimum or above the
	 * maximum is skipped.
	 */
	private int _minimumSupportedApiVersion = 1;
	private int _maximumSupportedApiVersion = 2;
	
	@Inject
	public ConfigXmlParser()
	{
		super();
	}

	/**
	 * Parses the endpoints from an InputStream returned by viewer-roles Config Service request.
	 * The InputStream is closed when parsing finishes, whether it succeeds or fails.
	 * 
	 * @param xmlInputStream A valid InputStream of a Config Service viewer-roles response.
	 * @return A map of the parsed endpoints.
	 * @throws ConfigParserException if an error occurs reading the xml.
	 */
	public Map<String, String> parseViewerRoles(InputStream xmlInputStream) throws ConfigParserException
	{
		Map<String, String> endpoints = new HashMap<String, String>();
		
		try
		{
			XmlPullParser xmlParser = createParser(xmlInputStream);
			
			// Moves past the prolog and whitespace to the root element, so require can check that
			// it is result.
			xmlParser.nextTag();
			
			xmlParser.require(XmlPullParser.START_TAG, null, "result");
			
			// Ends on the closing result tag, which relies on each child handler leaving the
			// parser on that child's own end tag.
			while (xmlParser.next() != XmlPullParser.END_TAG)
			{
				if (xmlParser.getEventType() != XmlPullParser.START_TAG)
				{
			        continue;
			    }
				
				String tagName = xmlParser.getName();
		        if (tagName.equals("apis"))
		        {
		        	// putAll lets a later duplicate overwrite an earlier one, so an endpoints
		        	// entry named external_signin that follows apis would replace the chosen URL.
		        	endpoints.putAll(this.parseApis(xmlParser));
		        }
		        else if (tagName.equals("endpoints"))
		        {
		        	endpoints.putAll(this.parseEndpoints(xmlParser));
		        }
		        else
		        {
		        	DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
		        	skipTag(xmlParser);
		        }
			}
		}
		catch (IOException ioEx)
		{
			throw new ConfigParserException(ioEx);
		}
		catch (XmlPullParserException xppEx)
		{
			throw new ConfigParserException(xppEx);
		}
		finally
		{
			// Close failures are swallowed so they cannot mask the returned map or the exception
			// already being thrown.
			if (xmlInputStream != null)
			{
				try
				{
					xmlInputStream.close();
				}
				catch (Exception ignore) { }
			}
		}
 
        return endpoints;
	}

	private Map<String, String> parseEndpoints(XmlPullParser xmlParser) throws XmlPullParserException, IOException
	{
		Map<String, String> endpoints = new HashMap<String, String>();
    	
    	xmlParser.require(XmlPullParser.START_TAG, null, "endpoints");
    	
    	while (xmlParser.next() != XmlPullParser.END_TAG)
        {
			if (xmlParser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			
			// The tag name becomes the key; a repeated tag keeps its last value.
			endpoints.put(xmlParser.getName(), readXmlTextNoFail(xmlParser));
        }
		
		return endpoints;
	}

	private Map<String, String> parseApis(XmlPullParser xmlParser) throws XmlPullParserException, IOException, ConfigParserException
	{
		Map<String, String> endpoints = new HashMap<String, String>();
		
		xmlParser.require(XmlPullParser.START_TAG, null, "apis");
    	
    	int bestApiVersion = 0;
    	String bestServiceAuthUrl = null;
    	
    	while (xmlParser.next() != XmlPullParser.END_TAG)
        {
			if (xmlParser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			
			String tagName = xmlParser.getName();
			if (tagName.equals("api"))
			{
				String version = xmlParser.getAttributeValue(null, "version");
				
				// Keeps -1 when the attribute is missing or not numeric (parseInt throws on null
				// too), so the minimum check below skips that api.
				int versionNumber = -1;
				try
				{
					versionNumber = Integer.parseInt(version);
				}
				catch (NumberFormatException nfEx)
				{
					DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", version);
				}
				
				if (_minimumSupportedApiVersion > versionNumber)
				{
					DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", version);
					skipTag(xmlParser);
					continue;
				}
				
				// Strictly greater, so for versions 1, 2, 2 the first 2 wins; a version 3 is
				// skipped because the maximum is 2.
				if ((versionNumber > bestApiVersion) && (versionNumber <= _maximumSupportedApiVersion))
				{
					bestServiceAuthUrl = this.parseApi(xmlParser);
					bestApiVersion = versionNumber;
				}
				else
				{
					skipTag(xmlParser);
				}
			}
			else
			{
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				skipTag(xmlParser);
			}
        }
    	
    	// Both keys are written only when a non-empty URL was chosen; the version is stored as
    	// text, e.g. "2".
    	if (!Strings.isNullOrEmpty(bestServiceAuthUrl))
    	{
    		endpoints.put("external_signin", bestServiceAuthUrl);
    		endpoints.put("external_signin_version", Integer.toString(bestApiVersion));
    	}
    	else
    	{
    		DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
    	}
		
		return endpoints;
	}
	
	private static String parseApi(XmlPullParser xmlParser) throws XmlPullParserException, IOException 
	{
		xmlParser.require(XmlPullParser.START_TAG, null, "api");
		
		String serviceAuthUrl = null;
		String serviceHost = null;
		String servicePath = null;
		
		while (xmlParser.next() != XmlPullParser.END_TAG)
        {
			if (xmlParser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			
			String tagName = xmlParser.getName();
	        if (tagName.equals("serviceHost"))
	        {
	        	serviceHost = readXmlTextNoFail(xmlParser);
	        }
	        else if (tagName.equals("servicePath"))
	        {
	        	servicePath = readXmlTextNoFail(xmlParser);
	        }
	        else if (tagName.equals("serviceAuthURL"))
	        {
	        	serviceAuthUrl = readXmlTextNoFail(xmlParser);
	        }
	        else
	        {
	        	DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
	        	skipTag(xmlParser);
	        }
        }
		
		// An explicit serviceAuthURL takes precedence; otherwise host and path are joined, with a
		// missing path read as empty. The result is null when neither host nor URL is present.
		if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost))
		{
			serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
		}
		
		return serviceAuthUrl;
	}
}
