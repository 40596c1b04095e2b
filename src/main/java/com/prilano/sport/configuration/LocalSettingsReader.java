/*
 * Reads the app's bundled raw application_settings resource into a map of setting paths to values.
 * AppSettingsXmlParser processes only Android elements, flattening nested tags into
 * slash-separated keys whose leaf text becomes the value. It also records a Marketplace name and
 * collects Rendition sizes into a list. getSettings logs a missing resource or a parse failure and
 * returns whatever was collected before the error.
 */
package com.prilano.sport.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.prilano.sport.R;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for reading the configuration information from
 * the application-settings.xml file located in /res/raw/
 */
@Singleton
class LocalSettingsReader
{
	private Context _context;
	
	@Inject
	public LocalSettingsReader(Context context)
	{
		_context = context;
	}
	
	public Map<String, Object> getSettings()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		try
		{
			AppSettingsXmlParser.parseAppSettingsXml(
					_context.getResources().openRawResource(R.raw.application_settings), map);
		}
		catch (Resources.NotFoundException e)
		{
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
		}
		catch (XmlPullParserException e)
		{
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
		// May be partially filled if parsing stopped partway through.
		return map;
	}

	private static class AppSettingsXmlParser extends BaseXmlParser
	{
		public static void parseAppSettingsXml(InputStream is, Map<String, Object> map)
				throws XmlPullParserException, IOException
		{
			XmlPullParser parser = createParser(is);
	
			// Advance to start tag
			parser.nextTag();
			
			try
			{
				// Starts on the root tag and stops at the first END_TAG at this level. A Settings
				// start tag is passed over, so its children are visited by this same loop; other
				// elements are skipped whole.
				for (int event = parser.getEventType(); event != XmlPullParser.END_TAG; event = parser.next())
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						final String tagName = parser.getName();
						if ("Settings".equals(tagName))
						{
							continue;
						}
						else if ("Android".equals(tagName))
						{
							processAndroidTag(parser, map);
						}
						else
						{
							skipTag(parser);
						}
					}
				}
			}
			finally
			{
				// Closes the stream even when parsing throws; close errors are ignored.
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception ignore) { }
				}
			}
		}
	
		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> map) throws XmlPullParserException, IOException
		{
			// Steps off the Android start tag, so processSubTag begins inside it and returns on
			// Android's end tag.
			parser.next();
			
			processSubTag(parser, map, "");
		}
	
		private static void processSubTag(XmlPullParser parser, Map<String, Object> map, String prefix) throws XmlPullParserException, IOException
		{
			for (int event = parser.getEventType(); event != XmlPullParser.END_TAG; event = parser.next())
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					final String name = parser.getName();
					
					// special case the Rendition tags
					if (prefix.startsWith("SupportedRenditions") && name.equals("Rendition"))
					{
						processRenditionTag(parser, map);
					}
					
					// Text that is empty after trimming is treated below as a branch tag whose
					// children get a longer prefix.
					String value = readXmlTextNoFail(parser).trim();
	
					// special case the marketplace tag
					if (prefix.startsWith("Marketplace"))
					{
						// Only these three child names under Marketplace set the Marketplace key;
						// the last one seen wins.
						if (name.equals("GooglePlay") || name.equals("Amazon") || name.equals("Samsung"))
						{
							map.put("Marketplace", name);
						}
					}
					
					// Example: <Foo><Bar>x</Bar></Foo> inside Android stores key Foo/Bar with
					// value x.
					if (!Strings.isNullOrEmpty(value))
					{
						// put this leaf tag into the map
						map.put(prefix.concat(name), value);
					}
					else
					{
						// this is a branch tag, process its children tags
						processSubTag(parser, map, prefix.concat(name + "/"));
					}
				}
			}
		}
	
		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> map)
		{
			String shortEdge = parser.getAttributeValue(null, "ShortEdge");
			String longEdge = parser.getAttributeValue(null, "LongEdge");
			// A Rendition missing either attribute, or with a non-integer value, is ignored.
			if (shortEdge != null && longEdge != null)
			{
				Integer shortX = Ints.tryParse(shortEdge);
				Integer longX = Ints.tryParse(longEdge);
				
				if (shortX != null && longX != null)
				{
					@SuppressWarnings("unchecked")
					Collection<TargetDimension> collection = (Collection<TargetDimension>) map.get("SupportedRenditions");
					if (collection == null)
					{
						collection = new ArrayList<TargetDimension>();
						map.put("SupportedRenditions", collection);
					}
	
					try
					{
						// TargetDimension takes the long edge first. If it rejects the values, the
						// error is logged and that rendition is dropped, though the list may
						// already be in the map.
						collection.add(new TargetDimension(longX.intValue(), shortX.intValue()));
					}
					catch (IllegalArgumentException e)
					{
						DpsLog.e(DpsLogCategory.SETTINGS, e);
					}
				}
			}
		}
	}
}
