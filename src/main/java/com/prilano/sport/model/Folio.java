/*
 * Represents one folio of the library: persisted metadata fields, a map of sections that hold its
 * parts, and a separate list of articles sorted by index. Updates arrive as FolioDescriptors
 * through updateWith, which applies the fields under the write lock, then reconciles sections and
 * parts in updatePartsWith, and dispatches the collected PropertyChanges only after the lock is
 * released. For a folio read from the database, the parts are loaded lazily on the first access to
 * its sections or articles; a folio built from a descriptor gets its parts in postConstruct. Every
 * mutating entry point requires a ModificationKey accepted by this folio or by the library model,
 * and persist and unpersist extend to the sections and their parts.
 */
package com.prilano.sport.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.BaseFolioDownload;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.model.vo.SectionDescriptor;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.signal.ChangeSignalMessage;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.signal.collection.SignalingArrayList;
import com.prilano.sport.signal.collection.SignalingHashMap;
import com.prilano.sport.signal.collection.SignalingMap;
import com.prilano.sport.utils.ModificationKey;
import com.prilano.sport.utils.Version;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A folio (an issue) of the library. Its sections hold its parts; its articles are also kept in
 * reading order. Descriptor updates take only the fields that are set, so partial descriptors
 * (entitlement, price) leave the rest alone.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> {
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<Folio, String> _dao = null;

	/**
	 * Created on first use from the injected PersistenceManager and shared by all folios.
	 */
	public static Dao<Folio, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Folio.class);
		}
		return _dao;
	}

	/** The section of the parts whose descriptor names none */
	static final String DEFAULT_SECTION = "";

	@DatabaseField(columnName = "id") private String _id;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE) private Version _formatVersion;
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE) private Version _targetViewerVersion;
	@DatabaseField(columnName = "orientation") private SupportedOrientations _orientation;
	@DatabaseField(columnName = "isRightBinding") private boolean _isRightBinding;
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE) private TargetDimension _targetDimensions;
	/**
	 * -1 means unknown, and getDownloadSize then sums the sections instead.
	 */
	@DatabaseField(columnName = "downloadSize") private long _downloadSize = -1;
	@DatabaseField(columnName = "date") private Date _date;
	@DatabaseField(columnName = "magazineTitle") private String _magazineTitle;
	@DatabaseField(columnName = "folioNumber") private String _folioNumber;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING) private String _description;
	@DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING) private String _storeDescription;
	@DatabaseField(columnName = "subpath") private String _subpath;
	@DatabaseField(columnName = "filter") private String _filter;
	@DatabaseField(columnName = "productId") private String _productId;
	@DatabaseField(columnName = "isFree") private boolean _isFree;
	/**
	 * Both stay -1 until the server sends a version. DiskPreviewCache compares its stored records
	 * against these, so a new value makes the cached preview for that orientation a miss.
	 */
	@DatabaseField(columnName = "landscapePreviewVersion") private int _landscapePreviewVersion = -1;
	@DatabaseField(columnName = "portraitPreviewVersion") private int _portraitPreviewVersion = -1;
	@DatabaseField(columnName = "issueId") private String _issueId;
	@DatabaseField(columnName = "price") private String _price;
	@DatabaseField(columnName = "priceAmountMicros") private String _priceAmountMicros;
	@DatabaseField(columnName = "priceCurrencyCode") private String _priceCurrencyCode;
	@DatabaseField(columnName = "entitlementType") private String _entitlementType;
	@DatabaseField(columnName = "downloadEntitlementType") private String _downloadEntitlementType;
	@DatabaseField(columnName = "subscriberId") private String _subscriberId;
	@DatabaseField(columnName = "subscriberType") private String _subscriberType;
	/**
	 * The column is named isInstantViewable, while the setter and the property change use
	 * isViewable.
	 */
	@DatabaseField(columnName = "isInstantViewable") private boolean _isViewable;
	@DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE) private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	@Inject FolioFactory _folioFactory;
	@Inject LibraryModel _libraryModel;

	/**
	 * False for a folio read from the database until loadParts runs. The descriptor constructor
	 * sets it to true, because that folio's parts come from its descriptor and not from the
	 * database.
	 */
	private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
	/**
	 * Held only until postConstruct has built the parts from it, then cleared.
	 */
	private FolioDescriptor _initialDescriptor;

	/**
	 * No-argument constructor used when rows are read from the database.
	 */
	Folio() {}

	Folio(FolioDescriptor descriptor, FolioFactory folioFactory) {
		super(ContentImpl.NEW_INSTANCE);
		_folioFactory = folioFactory;
		_id = descriptor.id;
		_root = descriptor.root;
		// Set before any part access, so a folio that was never stored never queries the database
		// for parts.
		_haveLoadedParts.set(true);
		// The change list is discarded; constructing the folio reports no changes.
		updateFieldsWith(descriptor, new ArrayList<PropertyChange<Folio>>());
		_initialDescriptor = descriptor;
	}

	/**
	 * A new folio takes the sections and parts its descriptor lists once it can create them.
	 */
	@Override
	public void postConstruct() {
		this.addToCache(Folio.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();
		if (_initialDescriptor != null) {
			updatePartsWith(modificationKey, _initialDescriptor);
			// Cleared after use so the descriptor is not kept for the folio's lifetime.
			_initialDescriptor = null;
		}
	}

	/**
	 * Takes the fields of the descriptor that are set and, when it lists parts, the sections and
	 * parts (added, updated and, unless updateOnly, removed). Returns whether the folio changed.
	 */
	public boolean updateWith(ModificationKey modificationKey, FolioDescriptor descriptor) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try {
			// The calculated values (the base class's, then canPurchase and isCompatible) are
			// captured before the update so getCalculatedChanges can report any that flip. They
			// are compared only when some field changed.
			Queue<Object> oVals = getCalculatedPropertyValues();
			// A descriptor with a null id is accepted and treated as describing this folio.
			if (descriptor.id != null && !descriptor.id.equals(_id)) {
				throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different id");
			}
			updateFieldsWith(descriptor, changes);
			if (!changes.isEmpty()) {
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(oVals));
			}
		} finally {
			_writeLock.unlock();
		}
		boolean partsChanged = false;
		// Parts are reconciled outside the write lock and only when the descriptor lists some. A
		// descriptor with no sections and no articles, such as a price update, never removes
		// parts.
		if (!descriptor.articleDescriptors.isEmpty() || !descriptor.sectionDescriptors.isEmpty()) {
			partsChanged = updatePartsWith(modificationKey, descriptor);
		}
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
		// True when either the fields or the parts changed, even if only the parts did and no
		// change signal went out here.
		return partsChanged || !changes.isEmpty();
	}

	private void updateFieldsWith(FolioDescriptor d, List<PropertyChange<Folio>> c) {
		// isViewable and downloadEntitlementType are not taken from descriptors; they change only
		// through their keyed setters and reset.
		_currentServerVersion = changed(c, "currentServerVersion", _currentServerVersion, d.serverVersion);
		_formatVersion = changed(c, "formatVersion", _formatVersion, d.formatVersion);
		_targetViewerVersion = changed(c, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
		_orientation = changed(c, "orientation", _orientation, d.orientation);
		_isRightBinding = changed(c, "isRightBinding", _isRightBinding, d.isRightBinding);
		_targetDimensions = changed(c, "targetDimensions", _targetDimensions, d.targetDimensions);
		_downloadSize = changed(c, "downloadSize", _downloadSize, d.downloadSize);
		_date = changed(c, "date", _date, d.date);
		_magazineTitle = changed(c, "magazineTitle", _magazineTitle, d.magazineTitle);
		_folioNumber = changed(c, "folioNumber", _folioNumber, d.folioNumber);
		_description = changed(c, "description", _description, d.description);
		_storeDescription = changed(c, "storeDescription", _storeDescription, d.storeDescription);
		_subpath = changed(c, "subpath", _subpath, d.subpath);
		_filter = changed(c, "filter", _filter, d.filter);
		_productId = changed(c, "productId", _productId, d.productId);
		_isFree = changed(c, "isFree", _isFree, d.isFree);
		_landscapePreviewVersion = changed(c, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion);
		_portraitPreviewVersion = changed(c, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion);
		_issueId = changed(c, "issueId", _issueId, d.issueId);
		_price = changed(c, "price", _price, d.price);
		_priceAmountMicros = changed(c, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros);
		_priceCurrencyCode = changed(c, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode);
		_entitlementType = changed(c, "entitlementType", _entitlementType, d.entitlementType);
		_subscriberId = changed(c, "subscriberId", _subscriberId, d.subscriberId);
		_subscriberType = changed(c, "subscriberType", _subscriberType, d.subscriberType);
	}

	/**
	 * Sections come from the section descriptors and from the section names of the part
	 * descriptors. A part descriptor with an index is an article, any other an other part.
	 */
	private boolean updatePartsWith(ModificationKey key, FolioDescriptor descriptor) {
		boolean modified = false;
		SignalingHashMap<String, Section> sections = _getSections();
		Set<String> sectionNames = new HashSet<String>();
		Set<String> partIds = new HashSet<String>();
		List<Section> newSections = new ArrayList<Section>();
		// Known sections are updated in place. Unknown ones are created unless updateOnly is set,
		// and take the folio's current server version when their descriptor gives none. New
		// sections are put into the map after the loop.
		for (SectionDescriptor sd : descriptor.sectionDescriptors) {
			sectionNames.add(sd.name);
			Section section = sections.get(sd.name);
			if (section != null) {
				modified = section.updateWith(key, sd) || modified;
			} else if (!descriptor.updateOnly) {
				if (sd.serverVersion == null) {
					sd.serverVersion = getCurrentServerVersion();
				}
				newSections.add(_folioFactory.createSection(sd, this));
			}
		}
		for (Section section : newSections) {
			sections.put(section.getName(), section);
			modified = true;
		}
		for (ArticleDescriptor ad : descriptor.articleDescriptors) {
			// Parts without a section name go to DEFAULT_SECTION. Every name seen is recorded so
			// that section survives the removal pass below.
			String sectionName = ad.section != null ? ad.section : DEFAULT_SECTION;
			sectionNames.add(sectionName);
			partIds.add(ad.id);
			// The part is found by id across all sections and updated where it is; this loop never
			// moves it to another section.
			FolioPart<?> part = findPart(ad.id);
			if (part != null) {
				modified = part.updateWith(key, ad) || modified;
				continue;
			} else if (descriptor.updateOnly) {
				continue;
			}
			Section section = sections.get(sectionName);
			// A section named only by part descriptors is created on demand with the folio's
			// current server version.
			if (section == null) {
				SectionDescriptor sd = new SectionDescriptor();
				sd.name = sectionName;
				sd.serverVersion = getCurrentServerVersion();
				section = _folioFactory.createSection(sd, this);
				sections.put(sectionName, section);
			}
			// A descriptor with an index becomes an Article and joins the sorted article list; any
			// other becomes an other part, which goes into its section only.
			if (ad.index != null) {
				Article article = _folioFactory.createArticle(ad, this);
				part = article;
				int position = 0;
				// The new article goes after every article whose index is less than or equal to
				// its own, so equal indexes keep their arrival order. For indexes [0, 2, 2, 5] a
				// new 2 gets position 3, giving [0, 2, 2, 2, 5].
				while (position < _articles.size() && _articles.get(position).getIndex() <= article.getIndex()) {
					position++;
				}
				_articles.add(position, article);
			} else {
				part = _folioFactory.createOtherFolioPart(ad, this);
			}
			part.setSection(section);
			section.addPart(part);
			modified = true;
		}
		// A full update removes every part whose id is not among this descriptor's article
		// descriptors, then every section that is neither named nor holding parts. Copies are
		// iterated because the loop changes the collections.
		if (!descriptor.updateOnly) {
			for (Section section : new ArrayList<Section>(sections.values())) {
				for (FolioPart<?> part : new ArrayList<FolioPart<?>>(section.getPartsMap().values())) {
					if (!partIds.contains(part.getId())) {
						section.removePart(part);
						// For a part that is not an article the list is left unchanged.
						_articles.remove(part);
						unpersistQuietly(part);
						modified = true;
					}
				}
				if (!sectionNames.contains(section.getName()) && section.getPartsMap().isEmpty()) {
					sections.remove(section.getName());
					unpersistQuietly(section);
					modified = true;
				}
			}
		}
		if (modified) {
			_persisted.set(false);
		}
		return modified;
	}

	/**
	 * Linear scan over each section's parts map; returns the first match, or null.
	 */
	private FolioPart<?> findPart(String id) {
		for (Section section : _getSections().values()) {
			FolioPart<?> part = section.getPartsMap().get(id);
			if (part != null) {
				return part;
			}
		}
		return null;
	}

	private void unpersistQuietly(ContentImpl<?> content) {
		try {
			content.unpersist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove [%s] from the database", content);
		}
	}

	/**
	 * Loads the sections and articles of a stored folio once.
	 */
	private void loadParts() {
		// Synchronizing on the flag makes a second caller wait until the first has finished
		// loading, instead of finding the flag set while the lists are still empty.
		synchronized (_haveLoadedParts) {
			if (!_haveLoadedParts.getAndSet(true)) {
				try {
					for (Section section : Section.getDao().queryForEq("folioId", this)) {
						// associateFolio links each loaded section back to this folio instance.
						section.associateFolio(this);
						_sections.put(section.getName(), section);
					}
					// Ordered by the index column, which matches the order updatePartsWith keeps.
					_articles.addAll(Article.getDao().queryBuilder().orderBy("index", true).where().eq("folioId", this).query());
				} catch (SQLException e) {
					// The flag stays set after a failure, so the load is not retried and the folio
					// keeps whatever was loaded.
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the parts of [%s]", this);
				}
			}
		}
	}

	private SignalingHashMap<String, Section> _getSections() {
		loadParts();
		return _sections;
	}

	/**
	 * The articles in reading order.
	 */
	public SignalingArrayList<Article> getArticles() {
		loadParts();
		return _articles;
	}

	public SignalingMap<String, Section> getSections() {
		return _getSections();
	}

	/**
	 * Back to not installed: removes the local files, parts and sections (the next download
	 * brings them again) and the download state.
	 */
	public void reset(ModificationKey modificationKey) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		// Copied first, and through _getSections so stored parts are loaded too, because _sections
		// is cleared below before the parts are removed from the database.
		List<Section> sections = new ArrayList<Section>(_getSections().values());
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		File root;
		File tempFile;
		_writeLock.lock();
		try {
			Queue<Object> oVals = getCalculatedPropertyValues();
			root = getRoot();
			// The root and the temp file are captured under the lock and deleted after it is
			// released, so file system work does not hold the write lock.
			tempFile = _tempFile;
			// Only isInstalled, installedVersion and isViewable, plus the calculated values, are
			// reported as changes; the other cleared fields, including the scroll position, change
			// without an event.
			_isInstalled = changed(changes, "isInstalled", _isInstalled, false);
			_installedVersion = changed(changes, "installedVersion", _installedVersion, -1);
			_isViewable = changed(changes, "isViewable", _isViewable, false);
			_downloadEntitlementType = null;
			_scrollPosition = ScrollPosition.BEGINNING;
			_root = null;
			_volumeId = null;
			_tempFile = null;
			_persisted.set(false);
			changes.addAll(getCalculatedChanges(oVals));
		} finally {
			_writeLock.unlock();
		}
		// _haveLoadedParts stays true, so the folio does not reload the removed parts from the
		// database.
		_articles.clear();
		_sections.clear();
		for (Section section : sections) {
			for (FolioPart<?> part : section.getPartsMap().values()) {
				unpersistQuietly(part);
			}
			unpersistQuietly(section);
		}
		if (root != null && root.exists()) {
			_fileUtils.recursiveDelete(root, null);
		}
		if (tempFile != null) {
			tempFile.delete();
		}
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
		try {
			// Stores the reset state. The section map is empty by now, so persist saves only the
			// folio row.
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s]", this);
		}
	}

	public void setViewable(ModificationKey modificationKey, boolean viewable) {
		setKeyed(modificationKey, "isViewable", viewable);
	}

	public void setDownloadEntitlementType(ModificationKey modificationKey, String downloadEntitlementType) {
		setKeyed(modificationKey, "downloadEntitlementType", downloadEntitlementType);
	}

	/**
	 * Shared by the two keyed setters. Any name other than isViewable is treated as
	 * downloadEntitlementType, and a value of the wrong type fails its cast with a
	 * ClassCastException.
	 */
	private void setKeyed(ModificationKey modificationKey, String name, Object value) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try {
			Queue<Object> oVals = getCalculatedPropertyValues();
			if (name.equals("isViewable")) {
				_isViewable = changed(changes, name, _isViewable, (Boolean) value);
			} else {
				_downloadEntitlementType = changed(changes, name, _downloadEntitlementType, (String) value);
			}
			if (!changes.isEmpty()) {
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(oVals));
			}
		} finally {
			_writeLock.unlock();
		}
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}

	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			return _scrollPosition != null ? _scrollPosition : ScrollPosition.BEGINNING;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Dispatches the change, with its sender, when the position changed or when forced.
	 */
	public void setScrollPosition(ScrollPosition position, Object sender, boolean forceDispatch) {
		ScrollPosition old;
		_writeLock.lock();
		try {
			// old is mapped from null to BEGINNING, so setting BEGINNING over a null stored
			// position counts as no change.
			old = getScrollPosition();
			_scrollPosition = position;
			if (!Objects.equal(old, position)) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		if (forceDispatch || !Objects.equal(old, position)) {
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(old, position, sender));
		}
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	private boolean isEntitled() {
		// Any non-empty entitlement type counts as entitled.
		return !Strings.isNullOrEmpty(_entitlementType);
	}

	/**
	 * Only a free or entitled folio can be downloaded.
	 */
	@Override
	public boolean canDownload() {
		// The base class's conditions must hold first.
		if (!super.canDownload()) {
			return false;
		}
		_readLock.lock();
		try {
			return _isFree || isEntitled();
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canPurchase() {
		if (!isNewStateChangingOperationAllowed()) {
			return false;
		}
		_readLock.lock();
		try {
			// A paid folio with product id p1, no entitlement and nothing installed can be
			// purchased; once an entitlement arrives, or the folio is free, installed or has no
			// product id, it cannot.
			return !_isFree && !isEntitled() && !_isInstalled && !Strings.isNullOrEmpty(_productId);
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Queue<Object> getCalculatedPropertyValues() {
		// Values are appended after the base class's, and getCalculatedChanges removes them in the
		// same order: the base values, then canPurchase, then isCompatible. A new calculated
		// property must be added to both methods at matching positions.
		Queue<Object> values = super.getCalculatedPropertyValues();
		values.add(canPurchase());
		values.add(isCompatible());
		return values;
	}

	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
		List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
		// The super call has already taken the base class's values off the queue, so the head is
		// now the canPurchase value.
		Object oldVal = oldValues.remove();
		if (((Boolean) oldVal).booleanValue() != canPurchase()) {
			changes.add(new PropertyChange<Folio>(this, "canPurchase", oldVal, canPurchase()));
		}
		oldVal = oldValues.remove();
		if (((Boolean) oldVal).booleanValue() != isCompatible()) {
			changes.add(new PropertyChange<Folio>(this, "isCompatible", oldVal, isCompatible()));
		}
		return changes;
	}

	public boolean isDownloading() {
		return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
	}

	/**
	 * Whether this viewer can show the folio: its target viewer version is not newer than ours.
	 */
	public boolean isCompatible() {
		Version target = getTargetViewerVersion();
		// A null target version counts as compatible; a target equal to VIEWER_VERSION is
		// compatible and a newer one is not.
		return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
	}

	/**
	 * Stage (preview) folios are served from a subpath.
	 */
	public boolean isStage() {
		try {
			_readLock.lock();
			return !Strings.isNullOrEmpty(_subpath);
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The download size of the folio, or the sum of its sections' when not known.
	 */
	@Override
	public long getDownloadSize() {
		long size;
		try {
			_readLock.lock();
			size = _downloadSize;
		} finally {
			_readLock.unlock();
		}
		// Any known size, including 0, is returned; only a negative value such as the -1 default
		// falls back to summing the sections, which may load the parts from the database.
		if (size >= 0) {
			return size;
		}
		long result = 0;
		for (Section section : _getSections().values()) {
			result += section.getDownloadSize();
		}
		return result;
	}

	/**
	 * A key valid for this folio or for the library model is accepted.
	 */
	@Override
	public boolean validateKey(ModificationKey modificationKey) {
		// The library model check is skipped while _libraryModel is not injected.
		return super.validateKey(modificationKey) || (_libraryModel != null && _libraryModel.validateKey(modificationKey));
	}

	public String getId() {
		try {
			_readLock.lock();
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	public Version getFormatVersion() {
		try {
			_readLock.lock();
			return _formatVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public Version getTargetViewerVersion() {
		try {
			_readLock.lock();
			return _targetViewerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public SupportedOrientations getSupportedOrientations() {
		try {
			_readLock.lock();
			return _orientation;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isRightBinding() {
		try {
			_readLock.lock();
			return _isRightBinding;
		} finally {
			_readLock.unlock();
		}
	}

	public TargetDimension getTargetDimensions() {
		try {
			_readLock.lock();
			return _targetDimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getDate() {
		try {
			_readLock.lock();
			return _date;
		} finally {
			_readLock.unlock();
		}
	}

	public String getMagazineTitle() {
		try {
			_readLock.lock();
			return _magazineTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFolioNumber() {
		try {
			_readLock.lock();
			return _folioNumber;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDescription() {
		try {
			_readLock.lock();
			return _description;
		} finally {
			_readLock.unlock();
		}
	}

	public String getStoreDescription() {
		try {
			_readLock.lock();
			return _storeDescription;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFilter() {
		try {
			_readLock.lock();
			return _filter;
		} finally {
			_readLock.unlock();
		}
	}

	public String getProductId() {
		try {
			_readLock.lock();
			return _productId;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFree() {
		try {
			_readLock.lock();
			return _isFree;
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePreviewVersion() {
		try {
			_readLock.lock();
			return _landscapePreviewVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public int getPortraitPreviewVersion() {
		try {
			_readLock.lock();
			return _portraitPreviewVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public String getIssueId() {
		try {
			_readLock.lock();
			return _issueId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPrice() {
		try {
			_readLock.lock();
			return _price;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPriceAmountMicros() {
		try {
			_readLock.lock();
			return _priceAmountMicros;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPriceCurrencyCode() {
		try {
			_readLock.lock();
			return _priceCurrencyCode;
		} finally {
			_readLock.unlock();
		}
	}

	public String getEntitlementType() {
		try {
			_readLock.lock();
			return _entitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDownloadEntitlementType() {
		try {
			_readLock.lock();
			return _downloadEntitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberId() {
		try {
			_readLock.lock();
			return _subscriberId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberType() {
		try {
			_readLock.lock();
			return _subscriberType;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isViewable() {
		try {
			_readLock.lock();
			return _isViewable;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Sections and their parts are persisted with the folio.
	 */
	@Override
	public void persist() throws SQLException {
		super.persist();
		// Sections are saved only once the parts have been loaded, since _sections is empty before
		// that, and never after _unpersisted is set.
		if (_haveLoadedParts.get() && !_unpersisted.get()) {
			for (Section section : new ArrayList<Section>(_sections.values())) {
				section.persist();
			}
		}
	}

	/**
	 * Removes the folio with its sections and parts from the database.
	 */
	@Override
	public void unpersist() throws SQLException {
		// Parts and sections are removed before the folio row; _getSections loads stored parts
		// first so they are removed too. An SQLException ends the loop and leaves the later
		// sections and the folio itself in the database.
		for (Section section : new ArrayList<Section>(_getSections().values())) {
			for (FolioPart<?> part : section.getPartsMap().values()) {
				part.unpersist();
			}
			section.unpersist();
		}
		super.unpersist();
	}

	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public String toString() {
		return "[Folio " + _id + "]";
	}
}
