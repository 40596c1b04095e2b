/*
 * Keeps four fixed ints and one settable option. equals, hashCode and toString read only the ints,
 * and Guava's Objects helpers build the hash and the text.
 */
package com.prilano.sport.model;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Where a folio (its articles) or an article (its pages) is scrolled to: the scroll offset in pixels
 * and the first, focused and last visible indexes. Options tell the views how to apply it; they are
 * not part of the value.
 */
public class ScrollPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ScrollPositionOptions {
		NONE, FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
	}

	/**
	 * A shared constant, so calling setOptions on it changes the options every user of BEGINNING
	 * sees.
	 */
	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	private final int _offset;
	private final int _firstIndex;
	private final int _focusIndex;
	private final int _lastIndex;
	/**
	 * Not final and left out of equals and hashCode, but it is serialized along with the ints.
	 */
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	public ScrollPosition(int offset, int firstIndex, int focusIndex, int lastIndex) {
		_offset = offset;
		_firstIndex = firstIndex;
		_focusIndex = focusIndex;
		_lastIndex = lastIndex;
	}

	public int getOffset() {
		return _offset;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public ScrollPositionOptions getOptions() {
		return _options;
	}

	public void setOptions(ScrollPositionOptions options) {
		// A null resets the options to NONE, so getOptions never returns null.
		_options = options != null ? options : ScrollPositionOptions.NONE;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null; a subclass instance with the same four ints compares
		// equal.
		if (!(obj instanceof ScrollPosition)) {
			return false;
		}
		ScrollPosition other = (ScrollPosition) obj;
		return _offset == other._offset && _firstIndex == other._firstIndex && _focusIndex == other._focusIndex && _lastIndex == other._lastIndex;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_offset, _firstIndex, _focusIndex, _lastIndex);
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("offset", _offset).add("first", _firstIndex).add("focus", _focusIndex).add("last", _lastIndex).toString();
	}
}
