/*
 * Maps overlay type strings from the manifest to enum values by exact, case-sensitive match; some
 * strings differ from the constant names, such as "360" for IMAGE_SEQUENCE.
 */
package com.prilano.sport.foliomodel.parser;

public enum OverlayType {
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview");

	private String _name;

	private OverlayType(String name) {
		this._name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * A null or unmatched name throws IllegalArgumentException, and spaces count, so only
	 * "scrollable frame" gives SCROLLABLE_FRAME.
	 */
	public static OverlayType fromString(String name) {
		if (name != null) {
			for (OverlayType overlayType : OverlayType.values()) {
				if (name.equals(overlayType.toString()))
					return overlayType;
			}
		}
		throw new IllegalArgumentException("Unknown overlay type");
	}
}
