package com.prilano.sport.content;

import com.prilano.sport.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Load priority for restoring content in the folio.
 */
public class LoadPriority implements Comparable<LoadPriority> {
	/**
	 * Declaration order is the final tie-break, earlier constants ranking higher.
	 */
	public enum ContentType {
		OVERLAY_VIEWPORT,
		TILE_VIEWPORT,
		OVERLAY,
		TILE_FOREGROUND,
		OVERLAY_BACKGROUND,

		// Tile backgrounds compare lowest against every other content type.
		TILE_BACKGROUND
	}

	private final ContentType _contentType;
	private final LifecycleState _lifecycleState;
	private final int _subPriority;

	/**
	 * Priority is decided first by whether the content is a tile background or not, then by the lifecycle state, then by the specified subpriority and finally by the
	 * 
	 * @see ContentType content type.
	 */
	public LoadPriority(final ContentType contentType, final LifecycleState lifecycleState, final int subPriority) {
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}

	/**
	 * A tile background compares below any other content type. Otherwise compares by the lifecycle stage, then by the subpriority, then by the content type. Returns 0 for equal priorities and -1
	 * when the object being compared against is null.
	 */
	@Override
	public int compareTo(final LoadPriority other) {
		// Defaults to -1, so a null other, or an earlier lifecycle state in this object, compares
		// as lower priority.
		int priorityMod = -1;

		if (other != null) {
			if (_contentType == ContentType.TILE_BACKGROUND) {
				// Tile background takes lowest priority against any other content type.
				if (other._contentType != ContentType.TILE_BACKGROUND) {
					return priorityMod;
				}
			} else if (other._contentType == ContentType.TILE_BACKGROUND) {
				return 1;
			}

			// Lifecycle states compare by ordinal, so reordering LifecycleState changes load
			// order; a later state here falls through and returns -1.
			if (_lifecycleState.ordinal() <= other._lifecycleState.ordinal()) {
				if (other._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
					// Other has a later lifecycle state.
					priorityMod = 1;
				} else {
					// Plain int subtraction can overflow for subpriorities far apart, such as
					// Integer.MAX_VALUE against -1, flipping the sign.
					final int subpriorityDiff = _subPriority - other._subPriority;

					if (subpriorityDiff > 0) {
						// _subPriority > other._subPriority.
						priorityMod = 1;
					} else if (subpriorityDiff >= 0) {
						// Equal subpriorities, compare by content type.
						priorityMod = other._contentType.ordinal() - _contentType.ordinal();
					}
				}
			}
		}

		return priorityMod;
	}

	public ContentType getContentType() {
		return _contentType;
	}

	public LifecycleState getLifecycleState() {
		return _lifecycleState;
	}

	public int getSubPriority() {
		return _subPriority;
	}

	@Override
	public String toString() {
		return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
	}
}
