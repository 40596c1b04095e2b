/*
 * A subscription purchase stored through ORMLite, with an integer generated id and the product id
 * and start date as a unique pair. Objects come from a subscription Receipt or from the database.
 * postConstruct must run next: it puts loaded rows in the object cache, builds the hash key and
 * creates the changed signal, and it needs the injected SignalFactory. Later receipts may only
 * change the end date, which is reported through the changed signal, while persist writes the row
 * only when _persisted is false.
 */
package com.prilano.sport.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.persistence.ModelObjectCache;
import com.prilano.sport.persistence.Persistable;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.persistence.PostConstruct;
import com.prilano.sport.purchasing.Product;
import com.prilano.sport.purchasing.Receipt;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Subscription implements Persistable, PostConstruct{
	
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<Subscription, Integer> _dao = null;

	public static Dao<Subscription, Integer> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Subscription.class, Integer.class);
		}
		return _dao;
	}
	
	/**
	 * Stays -1 until the database assigns an id; postConstruct uses -1 to skip caching objects
	 * that have no row yet.
	 */
	@DatabaseField(generatedId = true) private int _id = -1;
	private final Object _persistenceLock = new Object();
	protected AtomicBoolean _persisted = new AtomicBoolean(false);
	private boolean _hasPostConstructed = false;
	private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
	
	@DatabaseField(columnName="productId", uniqueCombo=true) protected String _productId;
	@DatabaseField(columnName="startDate", uniqueCombo=true) protected Date _startDate;
	@DatabaseField(columnName="endDate") protected Date _endDate;
	
	/**
	 * Constructor for database loads: the row already exists, so the object starts as persisted.
	 */
	Subscription(){
		_persisted.set(true);
	}
	
	/**
	 * Rejects receipts that are not subscriptions; the new object starts unpersisted, so the first
	 * persist call creates its row.
	 */
	Subscription(Receipt receipt){
		if(receipt.type != Product.Type.SUBSCRIPTION)
			throw new IllegalArgumentException("Subscription receipt needed.");
		_productId = receipt.productId;
		_startDate = receipt.subscriptionStartDate;
		_endDate = receipt.subscriptionEndDate;
		_persisted.set(false);
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		// Only objects that have a database id go into the model object cache, under that id.
		if(_id != -1){
			try{
				ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
				objectCache.silentPut(Subscription.class,_id,this);
			}catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Subscription to the database cache");
			}
		}
		
		// Built once here from the product id and start date, which updateWith refuses to change,
		// so the key stays valid.
		_hashKey = new SubscriptionHashKey(_productId, _startDate);
		
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}
	
	/**
	 * Throws if the key is rejected or the receipt's product id or start date differ. Otherwise a
	 * non-null, different end date replaces the current one and a single endDate change is
	 * dispatched. Returns whether the end date changed.
	 */
	public boolean updateWith(ModificationKey modificationKey, Receipt receipt){
		if(!validateKey(modificationKey)){
			throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");
		}
		List<PropertyChange<Subscription>> propertyChanges = new ArrayList<PropertyChange<Subscription>>();
		
		if(!receipt.productId.equals(_productId) || !receipt.subscriptionStartDate.equals(_startDate)){
			throw new IllegalArgumentException("A subscription's productId and startDate cannot change!");
		}else if(receipt.subscriptionEndDate != null && !receipt.subscriptionEndDate.equals(_endDate)){
			propertyChanges.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
			_endDate = receipt.subscriptionEndDate;
		}
		
		boolean modified = false;
		if(propertyChanges.size() > 0){
			modified = true;
			_changedSignal.dispatch(propertyChanges);
		}
			
		return modified;
	}
	
	public Date getEndDate(){
		return _endDate;
	}
	
	/**
	 * Identifies a subscription without its end date, so a stored subscription and a newer receipt
	 * for the same purchase map to equal keys; a null field matches only null.
	 */
	public static class SubscriptionHashKey{
		protected final String _productId;
		protected final Date _startDate;
		public SubscriptionHashKey(String productId, Date startDate){
			_productId = productId;
			_startDate = startDate;
		}
		
		@Override
		public int hashCode(){
			return Objects.hashCode(_productId,_startDate);
		}
		
		@Override
		public boolean equals(Object obj){
			boolean equals = false;
			if(obj instanceof SubscriptionHashKey){
				SubscriptionHashKey test = (SubscriptionHashKey) obj;
				equals = Objects.equal(_productId, test._productId) && Objects.equal(_startDate, test._startDate);
			}
			return equals;
		}
	}
	
	private SubscriptionHashKey _hashKey;
	public SubscriptionHashKey getHashKey(){
		return _hashKey;
	}
	
	@Inject SignalFactory _signalFactory;
	@Inject LibraryModel _libraryModel;
	
	public Signal<List<PropertyChange<Subscription>>> getChangedSignal(){
		return _changedSignal;
	}
	
	public String toString(){
		return Objects.toStringHelper(this)
			.add("productId", _productId)
			.add("startDate", _startDate)
			.add("endDate", _endDate)
			.toString();
	}
	
	/**
	 * Unlike SubscriptionHashKey, equality and hashing include the end date, so a changed end date
	 * changes both.
	 */
	public int hashCode(){
		return Objects.hashCode(_productId, _startDate, _endDate);
	}
	
	public boolean equals(Object obj){
		boolean equals = false;
		if(obj instanceof Subscription){
			Subscription test = (Subscription) obj;
			equals = Objects.equal(_productId, test._productId) && Objects.equal(_startDate, test._startDate) && Objects.equal(_endDate, test._endDate); 
		}
		return equals;
	}
	
	/**
	 * Writes only when _persisted was false, flipping it first so concurrent callers do not both
	 * write; createOrUpdate inserts a new row or updates the existing one by id.
	 */
	public void persist() throws SQLException {
		if(!_persisted.getAndSet(true)){
			synchronized (_persistenceLock) {
				getDao().createOrUpdate(this);
			}
		}
	}

	/**
	 * Deletes the row while holding the same lock persist uses.
	 */
	public void unpersist() throws SQLException {
		synchronized (_persistenceLock) {
			getDao().delete(this);
		}
	}

	/**
	 * Key checks go to the injected library model, so this needs member injection first.
	 */
	public boolean validateKey(ModificationKey modificationKey) {
		return _libraryModel.validateKey(modificationKey);
	}
}
