/*
 * Names the two orientations, portrait and landscape, as plain enum values.
 */
package com.prilano.sport.model;

public enum Orientation {
	PORTRAIT, LANDSCAPE
}
