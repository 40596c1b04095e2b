/*
 * Holds a screen size as a wide and a narrow side, built directly or parsed from text such as
 * "768x1024". Parsing orders the two numbers so the larger becomes wideDimension, and the
 * constructor rejects negatives or a wide side smaller than the narrow one. Equality and hashing
 * use both sides, so equal sizes act as the same map key.
 */
package com.prilano.sport.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Compiled on the first non-empty parse and reused by later calls.
	 */
	private static Pattern _dimensionParsePattern = null;

	public final int wideDimension;
	public final int narrowDimension;

	public TargetDimension(int wideDimension, int narrowDimension) {
		if ((wideDimension < 0) || (narrowDimension < 0)
				|| (wideDimension < narrowDimension)) {
			throw new IllegalArgumentException("Invalid target dimensions");
		}

		this.wideDimension = wideDimension;
		this.narrowDimension = narrowDimension;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals;

		if (obj instanceof TargetDimension) {
			TargetDimension other = (TargetDimension) obj;

			equals = ((other == this)
					|| ((this.wideDimension == other.wideDimension) && (this.narrowDimension == other.narrowDimension)));
		} else {
			equals = false;
		}

		return equals;
	}

	@Override
	public int hashCode() {
		// For 1024x768 the hash is 1024*37+768 = 38656.
		return (this.wideDimension * 37) + this.narrowDimension;
	}

	@SuppressLint("DefaultLocale")
	public String toString() {
		return String.format("%dx%d", this.wideDimension,
				this.narrowDimension);
	}

	public static TargetDimension fromString(String dimensionString) {
		TargetDimension targetDimension;
		// Null or empty text yields 0x0, which the constructor accepts.
		if ((dimensionString == null) || dimensionString.isEmpty()) {
			targetDimension = new TargetDimension(0, 0);
		} else {
			// Calculate the largest and smallest dimensions. Use
			// the regular expression to parse the string and assign the
			// dimensions appropriately.
			if (_dimensionParsePattern == null) {
				_dimensionParsePattern = Pattern.compile("x");
			}

			// Splitting on lowercase "x" means "1024X768", "1024x" or "1024x768x2" gives the wrong
			// part count and throws; non-numeric parts make parseInt throw NumberFormatException.
			String[] dimensions = _dimensionParsePattern
					.split(dimensionString);
			if (dimensions.length != 2) {
				throw new IllegalArgumentException(
						"Parameter needs to include exactly two numbers separated by an 'x'");
			}

			int firstDimension = Integer.parseInt(dimensions[0]);
			int secondDimension = Integer.parseInt(dimensions[1]);

			int wideDimension;
			int narrowDimension;

			// "768x1024" gives first 768 and second 1024, so wide becomes 1024 and narrow 768;
			// "-1x5" parses, but the constructor then throws.
			if (firstDimension >= secondDimension) {
				wideDimension = firstDimension;
				narrowDimension = secondDimension;
			} else {
				wideDimension = secondDimension;
				narrowDimension = firstDimension;
			}

			targetDimension = new TargetDimension(wideDimension,
					narrowDimension);
		}

		return targetDimension;
	}
}
