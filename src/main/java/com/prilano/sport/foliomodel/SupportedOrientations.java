/*
 * Orientation support values, each tied to a text token that differs from its constant name, with
 * case-insensitive parsing and a way to intersect two values.
 */
package com.prilano.sport.foliomodel;

public enum SupportedOrientations {
	NONE("never"), BOTH("always"), LANDSCAPE_ONLY("landscape"), PORTRAIT_ONLY(
			"portrait");

	private String _name;

	SupportedOrientations(String name) {
		this._name = name;
	}

	public String toString() {
		return _name;
	}

	/**
	 * "Always" parses to BOTH, while the constant name "BOTH" itself throws
	 * IllegalArgumentException.
	 */
	public static SupportedOrientations fromString(String name) {
		if (name != null) {
			for (SupportedOrientations supportedOrientation : SupportedOrientations
					.values()) {
				if (name
						.equalsIgnoreCase(supportedOrientation.toString())) {
					return supportedOrientation;
				}
			}
		}

		throw new IllegalArgumentException("Unknown orientation");
	}

	/**
	 * Returns the orientations both inputs allow: null or NONE on either side gives NONE, BOTH
	 * yields the other value, equal values yield themselves, and LANDSCAPE_ONLY with PORTRAIT_ONLY
	 * gives NONE. For example BOTH and PORTRAIT_ONLY give PORTRAIT_ONLY.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(
			SupportedOrientations supportedOrientationA,
			SupportedOrientations supportedOrientationB) {

		SupportedOrientations lco;

		if ((supportedOrientationA == null)
				|| supportedOrientationA == NONE
				|| (supportedOrientationB == null)
				|| supportedOrientationB == NONE) {
			lco = NONE;
		} else if (supportedOrientationA == BOTH) {
			lco = supportedOrientationB;
		} else if (supportedOrientationB == BOTH) {
			lco = supportedOrientationA;
		} else if (supportedOrientationA == supportedOrientationB) {
			lco = supportedOrientationA;
		} else {
			lco = NONE;
		}

		return lco;
	}
}
