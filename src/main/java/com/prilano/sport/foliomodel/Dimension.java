/*
 * Holds a pixel size as two public final ints, compared by value and printed as width x height,
 * for example 1024x768.
 */
package com.prilano.sport.foliomodel;

import java.io.Serializable;

/**
 * An immutable width and height in pixels.
 */
public class Dimension implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int width;
	public final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean isValid() {
		return width > 0 && height > 0;
	}

	/**
	 * Not the opposite of isValid: -5x10 is neither null nor valid, since no side is zero but one
	 * is negative.
	 */
	public boolean isNull() {
		return width == 0 || height == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Dimension)) {
			return false;
		}
		Dimension other = (Dimension) obj;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
