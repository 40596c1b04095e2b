/*
 * Holds one article of a folio: database columns read through a shared DAO, plus tiles and layout
 * policies that live only in memory and are filled in when the article's manifest arrives through
 * updateDetailsWith. Each getter and setter takes the read or write lock from the base class, so
 * values can be read from other threads while an update runs. Field updates are collected as
 * PropertyChange lists. Scroll position changes go out on a signal of their own, and viewed pages
 * go out on the general change signal.
 */
package com.prilano.sport.model;

import android.net.Uri;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.foliomodel.Tile;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.signal.ChangeSignalMessage;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.inject.Inject;

/**
 * An article of a folio. The columns are those of the article table (see UpgradeHelper); the tiles
 * and layout policies come from the article's own manifest, read once it is installed (ArticleParse).
 */
@DatabaseTable
public class Article extends FolioPart<Article> {
	/**
	 * Static and injected; it must be set before the first getDao call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<Article, String> _dao = null;

	/**
	 * Created on the first call and then shared by all articles.
	 */
	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class);
		}
		return _dao;
	}

	/**
	 * New articles start at BEGINNING; getScrollPosition still maps a null value read from the
	 * database to BEGINNING.
	 */
	@DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE) private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	@DatabaseField(columnName = "orientations") private SupportedOrientations _orientations;
	@DatabaseField(columnName = "title") private String _title;
	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING) private String _description;
	@DatabaseField(columnName = "author") private String _author;
	@DatabaseField(columnName = "kicker") private String _kicker;
	@DatabaseField(columnName = "isAdvertisement") private boolean _isAdvertisement;
	@DatabaseField(columnName = "hideFromToc") private boolean _hideFromToc;
	/**
	 * Both page counts stay -1 until a descriptor supplies a count.
	 */
	@DatabaseField(columnName = "portraitPages") private int _portraitPages = -1;
	@DatabaseField(columnName = "landscapePages") private int _landscapePages = -1;
	@DatabaseField(columnName = "portraitSmoothScrolling") private boolean _portraitSmoothScrolling;
	@DatabaseField(columnName = "landscapeSmoothScrolling") private boolean _landscapeSmoothScrolling;
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE) private TargetDimension _targetDimensions;
	@DatabaseField(columnName = "tocThumbnail") private String _tocThumbnail;
	/**
	 * Folio keeps its article list sorted by this value, both when it inserts new articles and
	 * when it loads them by the index column.
	 */
	@DatabaseField(columnName = "index") private int _index = -1;
	@DatabaseField(columnName = "isTrustedContent") private boolean _isTrustedContent;

	/**
	 * These four fields and the manifest flag are not columns. An article loaded from the database
	 * has them null or false until a descriptor carrying them is applied again.
	 */
	private List<Tile> _portraitTiles;
	private List<Tile> _landscapeTiles;
	private LayoutType _portraitLayoutPolicy;
	private LayoutType _landscapeLayoutPolicy;
	private boolean _isArticleManifestLoaded = false;
	private String _namedAnchor;
	/**
	 * Session only and never persisted; getPagesViewed hands out this same instance without a
	 * lock.
	 */
	private final BitSet _pagesViewed = new BitSet();
	/**
	 * Null until postConstruct creates it.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	/**
	 * No-argument constructor used when rows are read from the database.
	 */
	Article() {}

	Article(ArticleDescriptor descriptor, Folio folio) {
		super(descriptor, folio);
		// The change list is discarded, so building the article dispatches nothing.
		updateDetailsWith(descriptor, new ArrayList<PropertyChange<Article>>());
	}

	@Override
	public void postConstruct() {
		this.addToCache(Article.class);
		super.postConstruct();
		// getScrollPositionChangedSignal returns null until this line has run.
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	/**
	 * Takes the article fields that are set; a descriptor carrying tiles is the article's own
	 * manifest, which marks the manifest loaded.
	 */
	@Override
	protected void updateDetailsWith(ArticleDescriptor d, List<PropertyChange<Article>> changes) {
		_index = changed(changes, "index", _index, d.index);
		_orientations = changed(changes, "orientations", _orientations, d.orientations);
		_title = changed(changes, "title", _title, d.title);
		_description = changed(changes, "description", _description, d.description);
		_author = changed(changes, "author", _author, d.author);
		_kicker = changed(changes, "kicker", _kicker, d.kicker);
		_isAdvertisement = changed(changes, "isAdvertisement", _isAdvertisement, d.isAdvertisement);
		_hideFromToc = changed(changes, "hideFromToc", _hideFromToc, d.hideFromToc);
		_portraitPages = changed(changes, "portraitPages", _portraitPages, d.portraitPages);
		_landscapePages = changed(changes, "landscapePages", _landscapePages, d.landscapePages);
		_portraitSmoothScrolling = changed(changes, "portraitSmoothScrolling", _portraitSmoothScrolling, d.isPortraitSmoothscrolling);
		_landscapeSmoothScrolling = changed(changes, "landscapeSmoothScrolling", _landscapeSmoothScrolling, d.isLandscapeSmoothscrolling);
		_targetDimensions = changed(changes, "targetDimensions", _targetDimensions, d.targetDimensions);
		_tocThumbnail = changed(changes, "tocThumbnail", _tocThumbnail, d.tocThumbnail);
		_isTrustedContent = changed(changes, "isTrustedContent", _isTrustedContent, d.isTrustedContent);
		// Policies are replaced only when given, so a descriptor without them keeps the ones
		// already set.
		if (d.portraitLayoutPolicy != null) {
			_portraitLayoutPolicy = d.portraitLayoutPolicy;
		}
		if (d.landscapeLayoutPolicy != null) {
			_landscapeLayoutPolicy = d.landscapeLayoutPolicy;
		}
		// Both tile lists are replaced together. A manifest with only portrait tiles therefore
		// leaves the landscape tiles null rather than at their earlier value. The loaded flag only
		// ever changes to true here.
		if (d.portraitTiles != null || d.landscapeTiles != null) {
			_portraitTiles = d.portraitTiles;
			_landscapeTiles = d.landscapeTiles;
			_isArticleManifestLoaded = changed(changes, "isArticleManifestLoaded", _isArticleManifestLoaded, true);
		}
	}

	public int getIndex() {
		try {
			_readLock.lock();
			return _index;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isArticleManifestLoaded() {
		try {
			_readLock.lock();
			return _isArticleManifestLoaded;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getPortraitTiles() {
		try {
			_readLock.lock();
			return _portraitTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getLandscapeTiles() {
		try {
			_readLock.lock();
			return _landscapeTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getPortraitLayoutPolicy() {
		try {
			_readLock.lock();
			return _portraitLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLandscapeLayoutPolicy() {
		try {
			_readLock.lock();
			return _landscapeLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public int getPortraitPages() {
		try {
			_readLock.lock();
			return _portraitPages;
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePages() {
		try {
			_readLock.lock();
			return _landscapePages;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isPortraitSmoothscrolling() {
		try {
			_readLock.lock();
			return _portraitSmoothScrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLandscapeSmoothscrolling() {
		try {
			_readLock.lock();
			return _landscapeSmoothScrolling;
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

	public SupportedOrientations getOrientations() {
		try {
			_readLock.lock();
			return _orientations;
		} finally {
			_readLock.unlock();
		}
	}

	public String getTitle() {
		try {
			_readLock.lock();
			return _title;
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

	public String getAuthor() {
		try {
			_readLock.lock();
			return _author;
		} finally {
			_readLock.unlock();
		}
	}

	public String getKicker() {
		try {
			_readLock.lock();
			return _kicker;
		} finally {
			_readLock.unlock();
		}
	}
	/**
	 * The thumbnail for the table of contents: a URI, or a path relative to the article's root.
	 */
	public Uri getTocThumbnail() {
		String thumbnail;
		_readLock.lock();
		try {
			thumbnail = _tocThumbnail;
		} finally {
			_readLock.unlock();
		}
		// A null or empty stored value means no thumbnail.
		if (thumbnail == null || thumbnail.isEmpty()) {
			return null;
		}
		Uri uri = Uri.parse(thumbnail);
		if (uri.getScheme() != null) {
			return uri;
		}
		File root = getRoot();
		return root != null ? Uri.fromFile(new File(root, thumbnail)) : null;
	}

	public boolean isAdvertisement() {
		try {
			_readLock.lock();
			return _isAdvertisement;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean hideFromToc() {
		try {
			_readLock.lock();
			return _hideFromToc;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isTrustedContent() {
		try {
			_readLock.lock();
			return _isTrustedContent;
		} finally {
			_readLock.unlock();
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
			// old is already mapped from null to BEGINNING, so setting BEGINNING on an article
			// whose stored position is null neither marks it unsaved nor dispatches an event,
			// unless forced.
			old = getScrollPosition();
			_scrollPosition = position;
			if (!Objects.equal(old, position)) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// Dispatched after the write lock is released, so listeners can read the article while
		// they handle the event.
		if (forceDispatch || !Objects.equal(old, position)) {
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(old, position, sender));
		}
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	/**
	 * The anchor an HTML article opens at next; it is used once.
	 */
	public void setNamedAnchor(String namedAnchor) {
		_writeLock.lock();
		try {
			_namedAnchor = namedAnchor;
		} finally {
			_writeLock.unlock();
		}
	}

	public String getAndResetNamedAnchor() {
		_writeLock.lock();
		try {
			// The anchor is read and cleared under one write lock, so when two callers race only
			// one of them gets it.
			String anchor = _namedAnchor;
			_namedAnchor = null;
			return anchor;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * The pages of this article viewed in this session; callers set bits and then call
	 * {@link #pagesViewedWasModified()}.
	 */
	public BitSet getPagesViewed() {
		// This is the live set rather than a copy, so bits set by callers change this article
		// directly.
		return _pagesViewed;
	}

	public void pagesViewedWasModified() {
		// The message carries null as the old value and the live BitSet as the new one, so
		// listeners must read the current bits. The article is not marked unsaved, because the
		// bits are not a column.
		_changedSignal.dispatch(PropertyChange.<Article>createList(this, "pagesViewed", null, _pagesViewed));
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public String toString() {
		return "[Article " + getId() + "]";
	}
}
