/*
 * Adds video events to OverlayTracker, with the type fixed to VIDEO. A start carries the duration
 * and offset, and stop, pause and resume carry the playback offset in milliseconds; all go
 * straight to TrackerService.
 */
package com.prilano.sport.analytics.overlays;

import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.model.Article;

public class VideoOverlayTracker extends OverlayTracker {
	
	private boolean _shouldSendVideoStart;
	
	public VideoOverlayTracker(Overlay overlay, Article article) {
		super(overlay, article, OverlayType.VIDEO);
		_shouldSendVideoStart = true;
	}
	
	/**
	 * Tracks the video start with the video's duration and the current playback offset, both in
	 * milliseconds.
	 */
	public void trackVideoStart(int videoDurationMs, int videoOffsetMs) {
		// Only the first start after construction or after a stop is sent. Pause and resume leave
		// the flag alone, so a resume sends no new start.
		if(_shouldSendVideoStart) {
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, videoDurationMs, videoOffsetMs);
		}
	}
	
	public void trackVideoStop(int videoOffsetMs) {
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, videoOffsetMs);
	}

	public void trackVideoPause(int videoOffsetMs) {
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, videoOffsetMs);
	}

	public void trackVideoResume(int videoOffsetMs) {
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, videoOffsetMs);
	}
}
