/*
 * A section of a folio, stored through ORMLite with its name and folio forming a unique pair,
 * whose parts (articles and other folio parts) and folio are loaded from the database on first
 * access. Parts live in a signaling map keyed by part id, and the lowest article index seen is
 * tracked so sections can be ordered by their first article. An update from a descriptor needs a
 * modification key accepted by either the section or its folio, and the changes are reported
 * through the inherited changed signal. Reads and writes take the inherited read and write locks,
 * while each lazy load synchronizes on its own AtomicBoolean flag.
 */
package com.prilano.sport.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.model.vo.SectionDescriptor;
import com.prilano.sport.model.vo.SectionInstallationDescriptor;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.signal.collection.SignalingHashMap;
import com.prilano.sport.signal.collection.SignalingMap;
import com.prilano.sport.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section> {

	@Inject
	static PersistenceManager _persistenceManager;
	
	/**
	 * Cached DAO, created on the first getDao call from the statically injected persistence
	 * manager, so Section$$StaticInjection must have run before that first call.
	 */
	static Dao<Section,String> _dao = null;
	public static Dao<Section,String> getDao() throws SQLException {
		if(_dao == null){
			_dao = _persistenceManager.createDao(Section.class);
		}
		return _dao;
	}
	
	
	/**
	 * Set once the parts map has been filled from the database; the descriptor constructor sets it
	 * at once because a new section has no stored parts.
	 */
	private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	private final SignalingHashMap<String,FolioPart<?>> _partsMap = new SignalingHashMap<String,FolioPart<?>>();
	/**
	 * -1 means no article has been added or loaded yet; otherwise it holds the smallest Article
	 * index seen, which compareTo uses. It only ever decreases: removePart does not recompute it.
	 */
	private int _lowestArticleIndex = -1;
	/**
	 * The name and folioId columns together form the unique key of the section table.
	 */
	@DatabaseField(columnName="name", uniqueCombo=true) private String _name = null;
	@DatabaseField(columnName="landscapePreview") private String _landscapePreview = null;
	@DatabaseField(columnName="portraitPreview") private String _portraitPreview = null;
	
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	@DatabaseField(columnName="folioId", foreign=true, uniqueCombo=true) private Folio _folio = null;

	Section(){}
	
	
	/**
	 * Builds a new section for the given folio from a server descriptor, taking its name and
	 * server version.
	 */
	Section(SectionDescriptor sectionDescriptor, Folio folio){
        super(ContentImpl.NEW_INSTANCE);
        _folio = folio;
		_name = sectionDescriptor.name;
		_currentServerVersion = sectionDescriptor.serverVersion;

		// Marking both as loaded stops the lazy getters from querying the database for a section
		// that was never stored, and keeps the folio passed in.
		_haveLoadedParts.set(true);
		_haveLoadedFolio.set(true);
	}
	
	@Override
	public void postConstruct() {
		this.addToCache(Section.class);
		super.postConstruct();
	}
	
	void addPart(FolioPart<?> fp){
		// Fetched before the write lock is taken, so any lazy database load finishes first.
		SignalingHashMap<String,FolioPart<?>> partsMap = _getPartsMap();
		try{
			_writeLock.lock();
			partsMap.put(fp.getId(),fp);
			if(fp instanceof Article){
				int index = ((Article)fp).getIndex();
				// Lowers the tracked index when needed: with a current value of 4 and a new
				// article at index 2 the result is 2, and the first article, at index 7, replaces
				// -1 with 7.
				if( _lowestArticleIndex == -1 || index < _lowestArticleIndex){
					_lowestArticleIndex = index;
				}
			}
		}finally{
			_writeLock.unlock();
		}
	}
	
	/**
	 * Returns true only if a part with the same id was present and got removed.
	 */
	boolean removePart(FolioPart<?> fp){
		try{
			_writeLock.lock();
			return (_getPartsMap().remove(fp.getId()) != null);
		}finally{
			_writeLock.unlock();
		}
	}
	
	/**
	 * Applies a server descriptor. It throws if the key is rejected or the name differs, and
	 * records a currentServerVersion change only when the descriptor carries a non-null version.
	 * It returns true when anything changed.
	 */
	public boolean updateWith(ModificationKey modificationKey, SectionDescriptor sectionDescriptor) {
		boolean modified = false;
		if(!validateKey(modificationKey)){
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		List<PropertyChange<Section>> propertyChanges = new ArrayList<PropertyChange<Section>>();
		try{
			_writeLock.lock();

			// Calculated values are captured before any change, so getCalculatedChanges can later
			// report which of them moved because of this update.
			Queue<Object> propertyValues = getCalculatedPropertyValues();
			
			if(!_name.equals(sectionDescriptor.name)){
				throw new IllegalArgumentException("A Section cannot be updated with an SectionDescriptor that has a different name");
			}
			if(sectionDescriptor.serverVersion != null && _currentServerVersion != sectionDescriptor.serverVersion){
				propertyChanges.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, sectionDescriptor.serverVersion));
				_currentServerVersion = sectionDescriptor.serverVersion;
			}
			
			// Only a real change clears _persisted and adds the calculated changes to the list.
			if(!propertyChanges.isEmpty()){
				_persisted.set(false);
				propertyChanges.addAll(getCalculatedChanges(propertyValues));
				modified = true;
			}
		}finally{
			_writeLock.unlock();
			// The signal is dispatched after the write lock is released, so listeners run outside
			// that lock.
			if(!propertyChanges.isEmpty())
				_changedSignal.dispatch(propertyChanges);
		}
		return modified;
	}

	/**
	 * Applies the server part through updateWith, then the installed version, local storage id and
	 * installed flag, each only when non-null and different; any such change clears _persisted.
	 * These installation changes do not dispatch the changed signal.
	 */
	public boolean updateInstallationWith(ModificationKey modificationKey, SectionInstallationDescriptor descriptor){
		if(!validateKey(modificationKey)){
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		if(descriptor == null){
			throw new IllegalArgumentException("Input parameter can not be null");
		}
		
		boolean propertyChanged = updateWith(modificationKey,descriptor);
	
		try{
			_writeLock.lock();
			
			if(descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion.intValue()){
				_installedVersion = descriptor.installedVersion;
				_persisted.set(false);
				propertyChanged = true;
			}
			if(descriptor.localStorageId != null && _localStorageId != descriptor.localStorageId){
				_localStorageId = descriptor.localStorageId;
				_persisted.set(false);
				propertyChanged = true;
			}
			if(descriptor.isInstalled != null && _isInstalled != descriptor.isInstalled.booleanValue()){
				_isInstalled = descriptor.isInstalled;
				_persisted.set(false);
				propertyChanged = true;
			}
		}finally{
			_writeLock.unlock();
		}
		
		return propertyChanged;
	}
	
	/**
	 * Takes a snapshot of the name, versions, installed flag and storage id under the read lock;
	 * it throws if the name is null.
	 */
	public SectionInstallationDescriptor createSectionInstallationDescriptor(){
		try{
			_readLock.lock();
			if(_name == null){
				throw new IllegalArgumentException("Invalid section becasue it's name is null");
			}
			
			SectionInstallationDescriptor descriptor = new SectionInstallationDescriptor();
			descriptor.name = _name;
			descriptor.serverVersion = _currentServerVersion;
			descriptor.installedVersion = _installedVersion;
			descriptor.isInstalled = _isInstalled;
			descriptor.localStorageId = _localStorageId;
			
			return descriptor;
		}finally{
			_readLock.unlock();
		}
	}
	
	public String getName() {
		try {
			_readLock.lock();
			return _name;
		} finally {
			_readLock.unlock();
		}
	}
	
	public SignalingMap<String,FolioPart<?>> getPartsMap(){
		return _getPartsMap();
	}
	
	
	/**
	 * On the first call, loads the articles and other folio parts whose section is this one and
	 * whose folioId matches this section's folio, adding each under its id; the article pass also
	 * updates _lowestArticleIndex.
	 */
	private SignalingHashMap<String,FolioPart<?>> _getPartsMap(){
		synchronized(_haveLoadedParts){
			// getAndSet flips the flag before loading, so only one caller runs the queries. After
			// a SQLException is logged, the map keeps whatever was loaded, and later calls do not
			// query again.
			if(!_haveLoadedParts.getAndSet(true)){
				try {
					QueryBuilder<Article,String> qb = Article.getDao().queryBuilder();
					Where<Article,String> where = qb.where();
					where.eq("section",this).and().eq("folioId",_getFolio());
					for(Article a: qb.query()){
						_partsMap.put(a.getId(),a);
						if(_lowestArticleIndex == -1 || a.getIndex() < _lowestArticleIndex){
							_lowestArticleIndex = a.getIndex();
						}
					}
					QueryBuilder<OtherFolioPart,String> qb2 = OtherFolioPart.getDao().queryBuilder();
					Where<OtherFolioPart,String> where2 = qb2.where();
					where2.eq("section",this).and().eq("folioId",_getFolio());
					for(OtherFolioPart a: qb2.query()){
						_partsMap.put(a.getId(),a);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE,e,"There was a problem accessing the Database");
				}
			}
		}
		try{
			_readLock.lock();
			// Returns the live map itself, so callers see later additions and removals.
			return _partsMap; 
		}finally{
			_readLock.unlock();
		}
	}

	/**
	 * Sums getDownloadSize over the current parts; the result is zero when there are none.
	 */
	@Override
	public long getDownloadSize(){
        long result = 0;
        
        // iterate over the parts of this section and calculate the total size
        Collection<FolioPart<?>> parts = _getPartsMap().values();       
        try{
            _readLock.lock();
            for(FolioPart<?> i : parts){
                result += i.getDownloadSize();
            }
        }finally{            
            _readLock.unlock();
        }
        
        return result;
	}
	public Folio getFolio() {
		return _getFolio();
	}
	/**
	 * The first call replaces the stored folio with the one read by its local storage id, since an
	 * ORMLite foreign field by default holds only the id. A failed query is logged and keeps the
	 * id-only folio, with no later retry.
	 */
	protected Folio _getFolio(){
		synchronized(_haveLoadedFolio){
			if(!_haveLoadedFolio.getAndSet(true)){
				try {
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s",_folio.getLocalStorageId());
				}
			}
		}
		
		try{
			_readLock.lock();
			return _folio;
		}finally{
			_readLock.unlock();
		}
	}
	/**
	 * Sets the folio without changing _haveLoadedFolio; if the folio has not been loaded yet, the
	 * next _getFolio call still reloads it by its local storage id.
	 */
	public void associateFolio(Folio folio){
		_folio = folio;
	}



	/**
	 * Returns false when no new state-changing operation is allowed; otherwise true if at least
	 * one part can update, so an empty section returns false.
	 */
	@Override
	public boolean canUpdate(){
		try{
			_readLock.lock();
			if(!isNewStateChangingOperationAllowed()){
				return false;
			}
			
			for(FolioPart<?> i : _getPartsMap().values()){
				if(i.canUpdate()){
					return true;
				}
			}
			return false;
		}finally{
			_readLock.unlock();
		}
	}
	


	
	/**
	 * Orders sections by their lowest article index, with sections that have articles first.
	 * Indexes 2 and 5 give -1; -1 against 3 gives 1; both -1, or equal indexes, give 0.
	 */
	@Override
	public int compareTo(Section obj){
		
		if(_lowestArticleIndex > -1 && obj._lowestArticleIndex > -1){
			if(_lowestArticleIndex < obj._lowestArticleIndex){
				return -1;
			}else if(_lowestArticleIndex > obj._lowestArticleIndex){
				return 1;
			}
		}else if(_lowestArticleIndex > -1){
			return -1;
		}else if(obj._lowestArticleIndex > -1){
			return 1;
		}
		return 0;
	}
	
	/**
	 * Accepts the key if the inherited check accepts it or the owning folio does; getting the
	 * folio may first query the database.
	 */
	@Override
	public boolean validateKey(ModificationKey modificationKey){
		try{
			_readLock.lock();
			if(super.validateKey(modificationKey) || _getFolio().validateKey(modificationKey)){
				return true;
			}
		}finally{
			_readLock.unlock();
		}
		return false;
	}

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException{
		return Section.getDao();
	}
	/**
	 * Persists the section itself, copies its parts under the read lock, and then persists each
	 * part after releasing the lock.
	 */
	@Override
	public void persist() throws SQLException{
		ArrayList<FolioPart<?>> values;
		try{
			_readLock.lock();
			super.persist();
			values = new ArrayList<FolioPart<?>>(this._getPartsMap().size());
			values.addAll(this._getPartsMap().values());
		}finally{
			_readLock.unlock();
		}
		for(FolioPart<?> i:  values){
			i.persist();
		}
	}

	@Override
	public String toString(){
		return "[Section " + this.getName() + "]";
	}
}
