/*
 * Orientation values reported to analytics, labelled through toString; OTHER's label is null.
 */
package com.prilano.sport.analytics;

public enum AnalyticsOrientation
{
	PORTRAIT			("Portrait"),
	PORTRAIT_FLIPPED	("PortraitFlipped"),
	LANDSCAPE			("Landscape"),
	LANDSCAPE_FLIPPED	("LandscapeFlipped"),

	// any other orientation, has no string value
	OTHER				(null);

	String _orientation;

	AnalyticsOrientation(String orientation)
	{
		_orientation = orientation;
	}

	@Override
	public String toString()
	{
		return _orientation;
	}

	/**
	 * AnalyticsEventHelper.getOrientationForFolio uses this to keep the flip when it forces a
	 * folio's orientation.
	 */
	public boolean isFlipped()
	{
		return this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED;
	}
}
