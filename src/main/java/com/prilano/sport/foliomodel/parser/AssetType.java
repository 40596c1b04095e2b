/*
 * Maps asset type names to enum values; the lookup ignores case, so "PDF" and "pdf" both give PDF.
 */
package com.prilano.sport.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");

	private String _name;

	private AssetType(String name) {
		this._name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Scans the values in declaration order and throws IllegalArgumentException when none match.
	 */
	static AssetType fromString(String name) {
		for (AssetType assetType : AssetType.values()) {
			if (name.equalsIgnoreCase(assetType.toString()))
				return assetType;
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}
