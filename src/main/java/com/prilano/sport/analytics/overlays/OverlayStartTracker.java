/*
 * Stops repeated starts and stops from reaching OverlayTracker. A start is forwarded only once
 * until a stop comes, and a stop is forwarded only after a start was forwarded.
 */
package com.prilano.sport.analytics.overlays;

import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.model.Article;

public class OverlayStartTracker extends OverlayTracker {
	
	private boolean _isStartAlreadyTracked;

	public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType) {
		super(overlay, article, overlayType);
	}

	@Override
	public void trackStart(boolean isAutoStarted) {
		if (!_isStartAlreadyTracked) {
			_isStartAlreadyTracked = true;
			super.trackStart(isAutoStarted);
		}
	}

	@Override
	public void trackStop() {
		if (_isStartAlreadyTracked) {
			_isStartAlreadyTracked = false;
			super.trackStop();
		}
	}

	public boolean isStartAlreadyTracked() {
		return _isStartAlreadyTracked;
	}

	/**
	 * Changes the flag without sending any event, which decides whether the next trackStart is
	 * sent or skipped.
	 */
	public void setStartAlreadyTracked(boolean isStartAlreadyTracked) {
		_isStartAlreadyTracked = isStartAlreadyTracked;
	}
}
