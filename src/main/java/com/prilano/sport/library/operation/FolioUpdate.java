/*
 * Updates an installed folio to the server's version. Before the download, sections that the folio
 * has but that are neither queued nor active are added. Sections that are new or outdated, or that
 * have such a part, are downloaded one SectionUpdate each on the shared executor. The tracking
 * methods turn the start, resume, pause, cancel, completion and errors of the download into
 * analytics events. Objects read through the lazily created DAO are cached under their id.
 */
package com.prilano.sport.library.operation;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.analytics.AnalyticsFolioDownloadErrorType;
import com.prilano.sport.analytics.AnalyticsFolioDownloadPathingState;
import com.prilano.sport.analytics.PurchaseType;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.operation.exceptions.FolioDownloadException;
import com.prilano.sport.library.operation.exceptions.ManifestRetrievalFailedException;
import com.prilano.sport.library.operation.exceptions.MetadataRetrievalFailedException;
import com.prilano.sport.library.operation.exceptions.SectionDownloadException;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.FolioPart;
import com.prilano.sport.model.Section;
import com.prilano.sport.persistence.ModelObjectCache;

import java.sql.SQLException;

/**
 * Folio download that brings an installed folio up to the server's version: it downloads the new
 * and outdated sections through section updates, with the tracking of FolioDownload.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {

	/**
	 * Created on the first getDao call and shared by every instance.
	 */
	private static Dao<FolioUpdate, String> _dao = null;

	public static Dao<FolioUpdate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioUpdate.class);
		}
		return _dao;
	}

	public FolioUpdate() {
		super();
	}

	/**
	 * Only an object that already has an id, such as one read from the table, is cached.
	 */
	@Override
	public void postConstruct() {
		// Cached under its id so lookups through this DAO return this same instance.
		if (getId() != null) {
			try {
				((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem adding a FolioUpdate to the database cache");
			}
		}
		super.postConstruct();
	}

	/**
	 * Gives the base class this table's DAO.
	 */
	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
		return getDao();
	}

	/**
	 * Also queues the sections the manifest has just added.
	 */
	@Override
	protected void preDownloadExtra() {
		// Catches sections that the manifest has added since the queue was built.
		for (Section section : _getFolio().getSections().values()) {
			if (!_getSectionQueue().contains(section) && !_getActiveSections().contains(section)) {
				addSection(section);
			}
		}
		super.preDownloadExtra();
	}

	/**
	 * Example: a section installed at the server's version counts when one of its articles is
	 * installed at another version.
	 */
	@Override
	protected boolean shouldDownloadSection(Section section) {
		if (SectionUpdate.isNewOrOutdated(section)) {
			return true;
		}
		for (FolioPart<?> part : section.getPartsMap().values()) {
			if (SectionUpdate.isNewOrOutdated(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The section is watched before its update starts; a DoubleStartException is logged and not
	 * rethrown.
	 */
	@Override
	protected void downloadSection(Section section) {
		Operation<BaseSectionDownload.Progress> sectionOperation = _operationFactory.createSectionUpdate(section);
		watchOperation(section);
		try {
			sectionOperation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	/**
	 * Nothing is done here when a section update ends.
	 */
	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
	}

	/**
	 * No active section and no bytes downloaded mean a new download: the entitlement type is
	 * worked out and saved on the folio, and a start is tracked. Anything else is tracked as a
	 * resume.
	 */
	@Override
	protected void trackStartResume() {
		Folio folio = _getFolio();
		if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0) {
			PurchaseType entitlementType = PurchaseType.calculateDownloadEntitlementType(folio);
			folio.setDownloadEntitlementType(_key, entitlementType.getViewerPurchaseTypeNotation());
			_trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), entitlementType,
					folio.getSubscriberId(), folio.getSubscriberType());
		} else {
			_trackerService.trackFolioDownloadResume(folio.getId());
		}
	}

	/**
	 * Reports the entitlement type saved on the folio when the download was tracked as started.
	 */
	@Override
	protected void trackComplete() {
		Folio folio = _getFolio();
		_trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
				PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
				folio.getSubscriberType());
	}

	/**
	 * Only metadata and manifest failures are mapped: NETWORK_UNAVAILABLE to NETWORK_ERROR, a
	 * server or parse error to FULFILLMENT_ERROR; everything else is VIEWER_ERROR.
	 */
	@Override
	protected void trackFailure(Throwable thrown) {
		AnalyticsFolioDownloadErrorType errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
		if (thrown instanceof MetadataRetrievalFailedException || thrown instanceof ManifestRetrievalFailedException) {
			ViewerExceptionCode failureType = ((ViewerException) thrown).getErrorCode();
			if (failureType == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
				errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
			} else if (failureType == ViewerExceptionCode.INTERNAL_SERVER_ERROR
					|| failureType == ViewerExceptionCode.PARSE_ERROR) {
				errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
			}
		}
		_trackerService.trackFolioDownloadFailed(_getFolio(), errorType);
	}

	/**
	 * A cancel is tracked only once a section was active or some bytes were downloaded.
	 */
	@Override
	protected void trackCancel() {
		if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0) {
			_trackerService.trackFolioDownloadCancelled(_getFolio());
		}
	}

	/**
	 * Example: a SectionDownloadException with NO_FREE_DISK_SPACE is tracked as DISK_ERROR.
	 */
	@Override
	protected void trackRecoverableError(Throwable thrown) {
		AnalyticsFolioDownloadErrorType errorType = null;
		if (thrown instanceof SectionDownloadException) {
			switch (((SectionDownloadException) thrown).getErrorCode()) {
			case NETWORK_UNAVAILABLE:
				errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
				break;
			case FULFILLMENT_ERROR:
				errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
				break;
			case SD_FILESYSTEM_ERROR:
			case NO_FREE_DISK_SPACE:
				errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
				break;
			default:
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
			}
		} else if (thrown instanceof FolioDownloadException
				&& ((FolioDownloadException) thrown).getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
			// Like FolioDownload, only DOWNLOAD_COMPLETE_NOT_ACCEPTED is reported of these.
			return;
		}
		// errorType is null for a FolioDownloadException with DOWNLOAD_COMPLETE_NOT_ACCEPTED or
		// for any other throwable, so both are tracked as VIEWER_ERROR.
		errorType = Objects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		_trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
	}

	/**
	 * Tracked as a pause by the user.
	 */
	@Override
	protected void trackPaused() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}

	/**
	 * Tracked as a pause caused by another download.
	 */
	@Override
	protected void trackPausedByAnotherDownload() {
		_trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}
}
