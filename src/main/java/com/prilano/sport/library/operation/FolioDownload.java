/*
 * Downloads a folio section by section as a persisted BaseFolioDownload and reports start, resume,
 * pause, cancel, failure and completion to the tracker service. preDownloadExtra queues every
 * section from the folio, and downloadSection starts a SectionDownload for each one not yet
 * installed. Callers can move an article forward with prioritizeArticle. If its section's download
 * is not active yet, the article waits in a queue that preDownloadExtra flushes into the first
 * active section download. When a section download's priority part finishes, a signal handler
 * marks the folio viewable and persists it on the executor.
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
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Section;
import com.prilano.sport.persistence.ModelObjectCache;
import com.prilano.sport.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {

	private static Dao<FolioDownload, String> _dao = null;

	/**
	 * Compared by reference in prioritizeArticle, so asking again for the same article object
	 * returns at once.
	 */
	private Article _lastPrioratized = null;

	/**
	 * Articles requested before their section download was ready to be reprioritized.
	 */
	private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

	public static Dao<FolioDownload, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioDownload.class);
		}
		return _dao;
	}

	public FolioDownload() {
		super();
	}

	@Override
	public void postConstruct() {
		// Only a download that already has an id is put into the DAO's object cache under that id;
		// a new download without an id is skipped.
		if (getId() != null) {
			try {
				((ModelObjectCache)getDao().getObjectCache()).silentPut(FolioDownload.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache",
						e);
			}
		}
		super.postConstruct();
	}

	/**
	 * The handler is added with addOnce for each watched SectionDownload. Only the first dispatch
	 * that finds the folio not yet viewable changes and persists it; the database write runs on
	 * the background executor instead of the dispatching thread.
	 */
	private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void signalValue) {
			if (!_getFolio().isViewable()) {
				_getFolio().setViewable(_key, true);

				final Folio folioToPersist = _getFolio();
				Runnable persistTask = new Runnable() {
					@Override
					public void run() {
						try {
							folioToPersist.persist();
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e,
									"Error when trying to persist folio [%s] to database", folioToPersist);
						}
					}
				};
				_executor.execute(persistTask);
			}
		}
	};

	/**
	 * Moves the article forward in the download order. Returns false if the folio is not viewable yet.
	 */
	public boolean prioritizeArticle(Article article) {
		// Returns true without doing anything when this same article object was the last one
		// prioritized.
		if (article == _lastPrioratized) {
			return true;
		}

		// While the folio is not viewable, the method returns false and nothing is queued.
		if (_getFolio().isViewable()) {
			if (_preDownloadComplete) {
				Section section = article.getSection();
				if (_getActiveSections().contains(section)) {
					Operation sectionOperation = section.getCurrentStateChangingOperation();
					// The article is reprioritized at once only when the section is active and its
					// current operation is a running SectionDownload; otherwise it falls through
					// to the queue.
					if (sectionOperation instanceof SectionDownload && sectionOperation.isActive()) {
						_lastPrioratized = article;
						((SectionDownload)sectionOperation).reprioritizeArticle(article);

						return true;
					}
				}
			}
			/*
			 * The section download is not ready yet, so queue the article to be prioritized later.
			 */
			synchronized (_pendingPrioritizedArticleQueue) {
				// Removing before adding keeps each article in the queue once and moves a repeated
				// request to the tail. For example, a queue of [A, B] becomes [B, A] when A is
				// requested again.
				_pendingPrioritizedArticleQueue.remove(article);
				_pendingPrioritizedArticleQueue.add(article);
			}

			return true;
		}

		return false;
	}

	@Override
	public Dao<FolioDownload, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected void preDownloadExtra() {
		// A folio reset by an archive has its sections again only from the manifest.
		for (Section section : _getFolio().getSections().values()) {
			// Sections already queued or downloading are skipped, so no section gets a second
			// download.
			if (!_getSectionQueue().contains(section) && !_getActiveSections().contains(section)) {
				addSection(section);
			}
		}
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		_preDownloadComplete = true;

		/*
		 * This must be called after _preDownloadComplete is set to true so that prioritized articles can access the
		 * articles that are downloading
		 */
		if (_getActiveSections().size() > 0) {
			// All pending articles go to the current operation of the first element of the active
			// sections collection, which is cast to SectionDownload.
			prioritizePendingArticles((SectionDownload)(((Section)_getActiveSections().toArray()[0])
					.getCurrentStateChangingOperation()));
		}

	}

	@Override
	protected boolean shouldDownloadSection(Section currentSection) {
		/*
		 * This is to prevent the download of sections that are already downloaded.
		 */
		return !currentSection.isInstalled();
	}

	/**
	 * Dispatch a section download operation to handle downloading of the current section
	 *
	 * @param currentSection the section to download
	 */
	@Override
	protected void downloadSection(Section currentSection) {
		Operation sectionOperation = _operationFactory.createSectionDownload(currentSection);

		// The section is watched before its operation starts, so the priority-done handler is
		// attached before the operation runs.
		watchOperation(currentSection);
		try {
			sectionOperation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
	}

	@Override
	protected void watchOperation(Section currentSection) {
		super.watchOperation(currentSection);
		Operation curOperation = currentSection.getCurrentStateChangingOperation();
		if (curOperation instanceof SectionDownload) {
			SectionDownload sectionDownload = (SectionDownload)curOperation;
			sectionDownload.getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
		}
	}

	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
	}

	/**
	 * This must be called after <code>_preDownloadComplete</code> is set to true because we have to access state of
	 * the article in the section.
	 */
	private void prioritizePendingArticles(SectionDownload sectionDownload) {
		synchronized (_pendingPrioritizedArticleQueue) {
			// Articles are reprioritized in queue order and the last one becomes _lastPrioratized.
			// For example, [B, A] reprioritizes B, then A, and stores A. When sectionDownload is
			// null, the queue is still cleared and the pending requests are dropped.
			if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null) {
				for (Article article : _pendingPrioritizedArticleQueue) {
					sectionDownload.reprioritizeArticle(article);
				}
				_lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
			}
			_pendingPrioritizedArticleQueue.clear();
		}
	}

	@Override
	protected void trackStartResume() {
		Folio folio = _getFolio();
		// With no active sections and zero bytes downloaded, this counts as a fresh start. The
		// entitlement type is stored on the folio here so that trackComplete can read it back
		// later.
		if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0) {
			PurchaseType entitlementType = PurchaseType.calculateDownloadEntitlementType(folio);
			folio.setDownloadEntitlementType(_key, entitlementType.getViewerPurchaseTypeNotation());
			_trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), entitlementType,
					folio.getSubscriberId(), folio.getSubscriberType());
		} else {
			_trackerService.trackFolioDownloadResume(folio.getId());
		}

	}

	@Override
	protected void trackComplete() {
		Folio folio = _getFolio();
		_trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
				PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
				folio.getSubscriberType());
	}

	@Override
	protected void trackFailure(Throwable thrown) {
		// Only metadata and manifest retrieval failures are mapped by their error code; every
		// other throwable is reported as a viewer error.
		if (!(thrown instanceof MetadataRetrievalFailedException)
				&& !(thrown instanceof ManifestRetrievalFailedException)) {
			_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
			return;
		}

		ViewerExceptionCode failureType = ((ViewerException)thrown).getErrorCode();
		// A network outage maps to NETWORK_ERROR, and server or parse errors map to
		// FULFILLMENT_ERROR. Any other code becomes VIEWER_ERROR.
		if (failureType == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
			_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
		} else if (failureType == ViewerExceptionCode.INTERNAL_SERVER_ERROR
				|| failureType == ViewerExceptionCode.PARSE_ERROR) {
			_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
		} else {
			_trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		}
	}

	@Override
	protected void trackCancel() {
		// A cancel is reported only if the download had started, meaning some section was active
		// or some bytes had arrived.
		if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0) {
			_trackerService.trackFolioDownloadCancelled(_getFolio());
		}

	}

	@Override
	protected void trackRecoverableError(Throwable thrown) {
		AnalyticsFolioDownloadErrorType errorType = null;

		if (thrown instanceof SectionDownloadException) {
			switch (((SectionDownloadException)thrown).getErrorCode()) {
			case NETWORK_UNAVAILABLE:
				errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
				break;
			case UNKNOWN_ERROR:
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
				break;
			case FULFILLMENT_ERROR:
				errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
				break;
			case SD_FILESYSTEM_ERROR:
			// Both storage failures are reported as the same disk error type.
			case NO_FREE_DISK_SPACE:
				errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
				break;
			default:
				errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
			}
		} else if (thrown instanceof FolioDownloadException) {
			// A FolioDownloadException with any code other than DOWNLOAD_COMPLETE_NOT_ACCEPTED is
			// not reported at all.
			if (((FolioDownloadException)thrown).getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
				return;
			}
			errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
		}

		// A throwable of any other type leaves errorType null, and it falls back to VIEWER_ERROR
		// here.
		errorType = Objects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
		_trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);

	}

	@Override
	protected void trackPaused() {
		_trackerService
				.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
	}

	@Override
	protected void trackPausedByAnotherDownload() {
		_trackerService.trackFolioDownloadPause(_getFolio(),
				AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
	}

}
