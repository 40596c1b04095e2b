/*
 * Reports one overlay's view, start and stop to TrackerService. Each report carries the overlay id
 * and type, the article's index and the screen the overlay sits on. Trackers can be chained with
 * setParent, and a user-initiated start walks up every ancestor as a start triggered by the inner
 * overlay. setOwnTrackingEnabled mutes only this tracker's own events, not that propagation.
 */
package com.prilano.sport.analytics.overlays;

import android.graphics.Rect;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.EngagementType;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.model.Article;

import javax.inject.Inject;

public class OverlayTracker {
	protected OverlayTracker _parent;
	protected String _overlayName;
	protected int _stackIndex;
	protected int _screenIndex;
	protected OverlayType _overlayType;
	protected boolean _ownTrackingEnabled;
	@Inject protected TrackerService _trackerService;
	@Inject FolioViewUtils _folioViewUtils;
	
	public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType) {
		_overlayName = overlay.id;
		_overlayType = overlayType;
		_ownTrackingEnabled = true;
		_stackIndex = article.getIndex();
		// Injection must come before computeScreenIndex, which reads _folioViewUtils; the screen
		// index is then fixed for the tracker's lifetime.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_screenIndex = computeScreenIndex(overlay, article);
	}

	protected int computeScreenIndex(Overlay overlay, Article article) {
		int screenIndex = 0;
		
		// A smooth-scrolling article keeps screen 0. Otherwise null bounds give -1, a vertical
		// layout divides the overlay's center Y by the folio height (centerY 2500 / height 1024 =
		// 2), and other layouts divide center X by the width.
		if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
			Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
			Dimension dimension = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
			
			if(bounds == null) {
				DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
				screenIndex = -1;
			} else {
				LayoutType layout = _folioViewUtils.getCurrentArticleLayoutPolicy(article);
				screenIndex = (layout == LayoutType.VERTICAL) ? (bounds.centerY() / dimension.height) : (bounds.centerX() / dimension.width);
			}
		}
		
		return screenIndex;
	}
	
	public void trackView() {
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
	}
	
	/**
	 * Each ancestor records a user-initiated start that names the original inner overlay's id and
	 * type, not its own, as the trigger.
	 */
	protected void trackUserInitiatedStartTriggeredByInnerOverlay(String id, OverlayType overlayType) {
		doOwnTrackStart(false, id, overlayType);
		
		if (_parent != null) {
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(id, overlayType);
		}
	}
	
	public void trackStart(boolean isAuto) {
		doOwnTrackStart(isAuto, null, null);
		
		// Auto starts do not notify parents. A user start notifies them even when this tracker's
		// own tracking is disabled.
		if (_parent != null && !isAuto) {
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
		}
	}

	protected void doOwnTrackStart(boolean isAuto, String triggeringId, OverlayType triggeringOverlayType) {
		if (_ownTrackingEnabled) {
			EngagementType engagementType = isAuto ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED;
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex, engagementType, triggeringId, triggeringOverlayType);
		}
	}

	public void trackStop() {
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
	}
	
	public void setParent(OverlayTracker parent) {
		_parent = parent;
	}

	public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
		_ownTrackingEnabled = ownTrackingEnabled;
	}
}
