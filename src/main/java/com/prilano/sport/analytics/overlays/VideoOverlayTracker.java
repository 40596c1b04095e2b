package com.prilano.sport.analytics.overlays;

import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.model.Article;

/**
 * Sends a video start once per play cycle; each stop sends a stop event and allows the next start.
 */
public class VideoOverlayTracker extends OverlayTracker {
	
	private boolean _shouldSendVideoStart;
	
	public VideoOverlayTracker(Overlay overlay, Article article) {
		super(overlay, article, OverlayType.VIDEO);
		_shouldSendVideoStart = true;
	}
	
	/**
	 * The videoId parameter is passed to the service call next to the tracker's own stack index,
	 * so the two stack indexes can differ.
	 */
	public void trackVideoStart(int videoId, int stackIndex) {
		if(_shouldSendVideoStart) {
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, videoId, stackIndex);
		}
	}
	
	public void trackVideoStop(int videoId) {
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, videoId);
	}

	public void trackVideoPause(int videoId) {
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, videoId);
	}

	public void trackVideoResume(int videoId) {
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, videoId);
	}
}
