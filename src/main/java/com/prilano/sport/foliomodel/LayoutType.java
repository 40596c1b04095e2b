/*
 * Layout direction values, each printed as its lowercase name.
 */
package com.prilano.sport.foliomodel;

public enum LayoutType {

	VERTICAL("vertical"), HORIZONTAL("horizontal");

	private String _name;

	LayoutType(String name) {
		this._name = name;
	}

	public String toString() {
		return _name;
	}

	/**
	 * This parser ignores case, so "Vertical" yields VERTICAL; null or any other text throws
	 * IllegalArgumentException.
	 */
	public static LayoutType fromString(String name) {
		if (name != null) {
			for (LayoutType state : LayoutType.values()) {
				if (name.equalsIgnoreCase(state.toString())) {
					return state;
				}
			}
		}

		throw new IllegalArgumentException("Unknown layout");
	}
}
