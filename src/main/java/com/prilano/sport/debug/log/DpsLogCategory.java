/*
 * Log categories, each holding a LogCat tag and an enabled flag that DpsLog reads before every
 * write. The one-argument constructor clips the tag to 23 characters. The two-argument form then
 * overrides the default enabled state of true.
 */
package com.prilano.sport.debug.log;

/**
 * Per domain log categories, each with its own log tag and enabled state.
 *
 */
public enum DpsLogCategory
{
	ACTIVITY( "ACTIVITY" ),
	ANALYTICS("ANALYTICS"),
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH VIEW"),
	BACKGROUND_SERVICE("BACKGROUND SERVICE"),
	BITMAP_POOLING("BITMAP POOLING", true),
	CONFIG("CONFIG"),
	CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
	DATABASE("DATABASE"),
	DISTRIBUTION("DISTRIBUTION"),
	DOWNLOAD("DOWNLOAD"),
	ENTITLEMENT("ENTITLEMENT"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
	FOLIO_ARCHIVE("FOLIO ARCHIVE"),
	FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
	FOLIO_CONTROLLER("FOLIO CONTROLLER"),
	FOLIO_PROCESSING("FOLIO PROCESSING"),
	FOLIO_VIEW("FOLIO VIEW"),
	FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
	GESTURE("GESTURE"),
	PURCHASING("PURCHASING"),
	HYPERLINKS("HYPERLINKS"),
	IMAGE_VIEW_LOADING( "IMAGE VIEW LOADING" ),
	JS_BRIDGE("JS BRIDGE"),
	LIBRARY_UPDATE("LIBRARY_UPDATE"),
	LIBRARY_VIEW("LIBRARY VIEW"),
	LOG_TEST("LOG TEST"),
	MEMORY("MEMORY"),
	MODEL("MODEL"),
	MSO("MSO"),
	NETWORK("NETWORK"),
	OPERATIONS( "OPERATIONS" ),
	OVERLAYS("OVERLAYS"),
	PDF( "PDF" ),
	/**
	 * Built with false, so DpsLog drops every message in this category; RENDERER is the other
	 * disabled one.
	 */
	PREVIEW_IMAGES( "PREVIEW IMAGES", false ),
	REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
	RENDERER("RENDERER", false),
	SDK("SDK"),
	SETTINGS("SETTINGS"),
	TOC("TOC"),
	TEMPORARY("TEMPORARY"),
	PERFORMANCE( "PERFORMANCE", true ),
	UTILS("UTILS"),
	VIDEO( "VIDEO" ),
	WEBVIEW( "WEBVIEW" ),
	LOGGING("LOGGING"),
	HTML("HTML");
	
	/**
	 * Defaults to true for constants made with the one-argument constructor; it is not final
	 * because the two-argument constructor assigns it after this().
	 */
	private boolean _isEnabled = true;
	private final String _tag;
	
	// log tags are limited to 23 characters.
	private DpsLogCategory( String tag ) 
	{
		// A null tag gets a placeholder so the length check below cannot throw.
		if(tag == null)
		{
			tag = "INVALIDTAG";
		}
		// "EXTERNAL INTENT HANDLER" is exactly 23 characters and is kept whole; anything longer
		// loses its tail.
		this._tag = tag.length() > 23? tag.substring( 0, 23 ) : tag; 
	}
	
	private DpsLogCategory( String tag, boolean isEnabled )
	{
		this( tag );
		// Runs after the field initializer and the delegated constructor, so this value wins over
		// the default.
		_isEnabled = isEnabled;
	}
	
	public boolean isEnabled()
	{
		return _isEnabled;
	}
	
	public String getTag()
	{
		return _tag;
	}
}
