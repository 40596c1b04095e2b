/*
 * Holds the stored fields of one downloadable folio part and keeps them in step with the server's
 * descriptors. A part is built in one of two ways: from a descriptor, where its folio and section
 * count as already loaded, or empty by the ORM, where the folio and section references are
 * reloaded through their DAOs on first access. updateWith merges a descriptor under the write lock
 * and collects a PropertyChange for each changed field, plus the calculated ones. It then marks
 * the part unsaved and dispatches the list once the lock is released. Getters read under the read
 * lock, and getRoot falls back to a folder inside the folio's root.
 */
package com.prilano.sport.model;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.model.vo.DownloadPriority;
import com.prilano.sport.utils.ModificationKey;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A downloadable part of a folio (an article or another part), always inside one of its sections.
 */
public abstract class FolioPart<T> extends ContentImpl<T> {
	@DatabaseField(columnName = "id") protected String _id;
	@DatabaseField(columnName = "folioId", foreign = true) protected Folio _folio;
	@DatabaseField(columnName = "section", foreign = true) protected Section _section;
	/**
	 * -1 marks a size the descriptor has not given yet; getDownloadSize passes it on unchanged.
	 */
	@DatabaseField(columnName = "downloadSize") protected long _downloadSize = -1;
	@DatabaseField(columnName = "uncompressedSize") protected long _uncompressedSize = -1;
	@DatabaseField(columnName = "md5") protected String _md5;
	@DatabaseField(columnName = "downloadPriority") protected DownloadPriority _downloadPriority;

	/**
	 * False on ORM-built parts, whose foreign folio and section hold only their ids; getFolio and
	 * getSection flip each flag once to load the full object, and each flag is also the monitor
	 * for its own load.
	 */
	private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	/**
	 * Used by the ORM; both load flags stay false, so the first getFolio or getSection queries the
	 * DAO.
	 */
	FolioPart() {}

	/**
	 * The folio is given whole and no section is set yet, so both flags are set to skip any DAO
	 * load.
	 */
	FolioPart(ArticleDescriptor descriptor, Folio folio) {
		super(ContentImpl.NEW_INSTANCE);
		_id = descriptor.id;
		_folio = folio;
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		_downloadSize = safeAssign(descriptor.downloadSize);
		_uncompressedSize = safeAssign(descriptor.uncompressedSize);
		_md5 = descriptor.md5;
		_downloadPriority = descriptor.downloadPriority;
		_root = descriptor.root;
		_haveLoadedFolio.set(true);
		_haveLoadedSection.set(true);
	}

	/**
	 * Takes the fields of the descriptor that are set (a null keeps the current value) and
	 * dispatches the changes; returns whether anything changed.
	 */
	public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		// Changes are collected under the lock but dispatched only after unlocking, so listeners
		// never run while the write lock is held.
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			// Taken before any field is assigned, and compared by getCalculatedChanges only when
			// something else has changed.
			Queue<Object> oVals = getCalculatedPropertyValues();
			// A null id in the descriptor is accepted and leaves the id alone; only a different
			// non-null id is refused, and the finally block still releases the lock.
			if (descriptor.id != null && !descriptor.id.equals(_id)) {
				throw new IllegalArgumentException("A FolioPart cannot be updated with a descriptor that has a different id");
			}
			_currentServerVersion = changed(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
			_downloadSize = changed(changes, "downloadSize", _downloadSize, descriptor.downloadSize);
			_uncompressedSize = changed(changes, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize);
			_md5 = changed(changes, "md5", _md5, descriptor.md5);
			_downloadPriority = changed(changes, "downloadPriority", _downloadPriority, descriptor.downloadPriority);
			// Subclass details are taken after the base fields, and the calculated changes are
			// appended last.
			updateDetailsWith(descriptor, changes);
			if (!changes.isEmpty()) {
				// Marks the part as needing a save; a descriptor with nothing new leaves it saved
				// and dispatches nothing.
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(oVals));
			}
		} finally {
			_writeLock.unlock();
		}
		if (changes.isEmpty()) {
			return false;
		}
		_changedSignal.dispatch(changes);
		return true;
	}

	/**
	 * Subclasses take their own descriptor fields here, under the write lock.
	 */
	protected void updateDetailsWith(ArticleDescriptor descriptor, List<PropertyChange<T>> changes) {
	}

	public String getId() {
		try {
			_readLock.lock();
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	public Folio getFolio() {
		// Synchronizing on the flag lets one thread run the query while the others wait, then see
		// the loaded folio; the flag is set before the query, so a failed query is logged and not
		// retried.
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
				try {
					// Replaces the id-only reference with the row loaded by its local storage id.
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}
		return _folio;
	}

	public Section getSection() {
		synchronized (_haveLoadedSection) {
			// Unlike getFolio, a null result from the query keeps the id-only section instead of
			// replacing it.
			if (!_haveLoadedSection.getAndSet(true) && _section != null) {
				// The stored section holds only its id; the DAO's object cache gives the loaded one
				Section section = null;
				try {
					section = Section.getDao().queryForId(_section.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting section %s", _section.getLocalStorageId());
				}
				if (section != null) {
					_section = section;
				}
			}
		}
		return _section;
	}

	/**
	 * Package-private; marks the section as loaded so getSection will not overwrite it with a DAO
	 * query, and flags the part for saving.
	 */
	void setSection(Section section) {
		_writeLock.lock();
		try {
			_section = section;
			_haveLoadedSection.set(true);
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * A part lives in a folder of its folio's root.
	 */
	@Override
	public File getRoot() {
		// Only the explicit root is read under the lock; the fallback calls getFolio, which takes
		// its own monitor.
		_readLock.lock();
		try {
			if (_root != null) {
				return _root;
			}
		} finally {
			_readLock.unlock();
		}
		Folio folio = getFolio();
		File folioRoot = folio != null ? folio.getRoot() : null;
		// For example, with a folio root of folioRoot and a local storage id of a1, the part lives
		// in folioRoot/a1; with no folio, or no folio root, the result is null.
		return folioRoot != null ? _fileUtils.createFile(folioRoot, getLocalStorageId()) : null;
	}

	public String getMd5() {
		try {
			_readLock.lock();
			return _md5;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The size of the part's download, or -1 when unknown.
	 */
	@Override
	public long getDownloadSize() {
		try {
			_readLock.lock();
			return _downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public DownloadPriority getDownloadPriority() {
		try {
			_readLock.lock();
			return _downloadPriority;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * A key valid for this part or for its folio is accepted.
	 */
	@Override
	public boolean validateKey(ModificationKey modificationKey) {
		// getFolio may query the database the first time it runs; a key held for the folio is
		// enough to call updateWith on this part.
		return super.validateKey(modificationKey) || (getFolio() != null && getFolio().validateKey(modificationKey));
	}
}
