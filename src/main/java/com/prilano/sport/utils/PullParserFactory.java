/*
 * Lazily builds one shared XmlPullParserFactory and hands out pull parsers, trying Android's
 * Xml.newPullParser first and using that factory only when it throws AssertionError.
 */
package com.prilano.sport.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * PullParser Factory.
 * 
 */
public class PullParserFactory {
	
	private static PullParserFactory _instance = null;

	private XmlPullParserFactory _factory = null;
	
	private PullParserFactory() {
		try {
			_factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronized so concurrent first calls still create just one instance.
	 */
	public synchronized static PullParserFactory getInstance() {
		if (_instance == null) {
			_instance = new PullParserFactory();
		}
		return _instance;
	}

	/**
	 * Build a pull parser, preferring the Android default parser.
	 */
	public XmlPullParser buildParser() {
		
		XmlPullParser parser = null;
		try {
			try {
				parser = Xml.newPullParser();
			} catch (AssertionError e) {
				// fall back to the generic factory parser below
			}
			// Still null here only when the Android parser threw AssertionError.
			if (parser == null) {
				parser = _factory.newPullParser();
			}
		} catch (XmlPullParserException e) {
			// Either factory failure surfaces unchecked, so callers need no checked handling.
			throw new RuntimeException(e);
		}
		return parser;
	}
}
