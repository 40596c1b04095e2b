/*
 * Horizontal alignment values, each carrying the lowercase text used to parse and print it.
 */
package com.prilano.sport.foliomodel;

public enum HorizontalJustification {
	LEFT("left"), RIGHT("right"), CENTER("center");

	private String _name;

	HorizontalJustification(String name) {
		this._name = name;
	}

	public String toString() {
		return _name;
	}

	/**
	 * Matches exact, case-sensitive text through contentEquals, so "Left" fails; null or unknown
	 * input throws IllegalArgumentException.
	 */
	public static HorizontalJustification fromString(CharSequence name) {
		if (name != null) {
			for (HorizontalJustification state : HorizontalJustification.values()) {
				if (state.toString().contentEquals(name)) {
					return state;
				}
			}
		}
	
		throw new IllegalArgumentException("Unknown justification value");
	}

}
