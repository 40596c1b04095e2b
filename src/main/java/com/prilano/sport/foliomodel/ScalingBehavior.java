/*
 * Scaling modes, each printed as its lowercase text.
 */
package com.prilano.sport.foliomodel;

public enum ScalingBehavior {
	ISOMORPHIC("isomorphic"), ANISOMORPHIC("anisomorphic"), NONE("none");

	private String _name;

	ScalingBehavior(String name) {
		this._name = name;
	}

	public String toString() {
		return _name;
	}

	/**
	 * Accepts any CharSequence and compares exactly with contentEquals, so case matters; null or
	 * unknown text throws IllegalArgumentException.
	 */
	public static ScalingBehavior fromString(CharSequence name) {
		if (name != null) {
			for (ScalingBehavior state : ScalingBehavior.values()) {
				if (state.toString().contentEquals(name)) {
					return state;
				}
			}
		}
		throw new IllegalArgumentException(
				"Unknown scaling behavior");
	}
}
