/*
 * Runs as an Operation that archives one folio and is stored as an ORMLite row, so a paused
 * archive can resume after a restart. doWork first saves this record, then tells the download and
 * playback managers about the archive and resets the folio. When the viewer setting is on and the
 * user is not authenticated, it also removes the folio from the library and the database. The
 * folio column holds only a foreign reference, so _getFolio loads the full row lazily on first
 * use. triggerCompletion deletes the record unless the failure can still be recovered.
 */
package com.prilano.sport.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.exceptions.OperationException;
import com.prilano.sport.model.Folio;
import com.prilano.sport.persistence.Persistable;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {
	/**
	 * Built on the first getDao call and then shared by every instance; it relies on the static
	 * _persistenceManager already being injected.
	 */
	private static Dao<FolioArchive, String> _dao = null;

	@Inject
	static PersistenceManager _persistenceManager;

	@Inject
	MediaPlaybackManager _mediaPlaybackManager;

	@Inject
	DownloadManager _downloadManager;

	@Inject
	SettingsService _settingsService;

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	FileUtils _fileUtils;

	/**
	 * Whether the folio has been loaded; it is loaded lazily.
	 * @see #_getFolio()
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	public static Dao<FolioArchive, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioArchive.class);
		}
		return _dao;
	}

	/*
	 * The folio this archive operates on, persisted as a foreign reference.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	private Folio _folio;

	protected FolioArchive() {
		super(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Resume
		if (getState().equals(OperationState.PAUSED)) {
			resume();
		}
	}

	public void setFolio(Folio folio) {
		_folio = folio;
		// Marks the folio as loaded, so a later _getFolio returns this object and does not query
		// the database again.
		_haveLoadedFolio.set(true);
		setOwner(_folio);
	}

	private final Object _persistenceLock = new Object();
	/**
	 * Once this is true, persist does nothing, so a deleted record is never written back by a
	 * later persist call.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	public void persist() throws SQLException {
		if (!_unpersisted.get()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
			synchronized (_persistenceLock) {
				getDao().createOrUpdate(this);
			}
		}
	}

	public void unpersist() throws SQLException {
		// getAndSet lets only the first call delete the row; repeated calls are no-ops.
		if (!_unpersisted.getAndSet(true)) {
			synchronized (_persistenceLock) {
				getDao().delete(this);
			}
		}
	}

	protected Folio _getFolio() {
		synchronized (_haveLoadedFolio) {
			// The flag is set before the query, so a failed query is not retried. _folio then
			// stays as whatever ORMLite loaded for the foreign column, and the failure is only
			// logged.
			if (!_haveLoadedFolio.getAndSet(true)) {
				try {
					setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}
		return _folio;
	}

	@Override
	protected void doWork() throws Throwable {
		// The archive row is saved before any other step, so the operation can be found again if
		// it stops partway.
		persist();
		_downloadManager.informOfArchive(_folio);
		_mediaPlaybackManager.informOfArchive(_folio);
		_folio.reset(_key);
		if ((_settingsService.isAdobeContentViewer()) && (!_authenticationProvider.isAuthenticated())) {
			List<Folio> lFolios = new ArrayList<Folio>();
			lFolios.add(_folio);
			_libraryModel.removeFolios(_key, lFolios);
			_folio.unpersist();
			_libraryModel.persist();
		}
	}

	@Override
	protected void triggerCompletion(boolean forceComplete) throws OperationException {
		super.triggerCompletion(forceComplete);

		// Keep the record only while a failure is still recoverable
		if (forceComplete || getState() != OperationState.FAILED || isFailureTerminal()) {
			try {
				unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}

}
