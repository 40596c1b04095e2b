/*
 * Maps each distribution state to a lowercase name. toString returns that name, and fromString
 * matches it ignoring case, so "Test" gives TEST. Null or unknown input throws
 * IllegalArgumentException.
 */
package com.prilano.sport.model;

public enum DistributionState {
	DISABLED("disabled"),
	TEST("test"),
	PRODUCTION("production"),
	;
	
	private String _name; 
	
	DistributionState(String name) {
		this._name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	public static DistributionState fromString(String string) {
		if (string != null) {
			for(DistributionState item: DistributionState.values()) {
				if (string.equalsIgnoreCase(item.toString())) {
					return item;
				}
			}
		}
		throw new IllegalArgumentException("Unknown state");
	}
}
