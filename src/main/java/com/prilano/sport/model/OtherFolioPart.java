/*
 * Stores folio parts that are not articles in their own ORM table, with no fields beyond those of
 * FolioPart. The DAO is made on first use by the injected persistence manager and is shared by
 * every instance. postConstruct registers each instance in the cache for this class before the
 * base setup runs.
 */
package com.prilano.sport.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.persistence.PersistenceManager;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A folio part that is not an article (shared resources and the like).
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call, which needs _persistenceManager to have been injected
	 * first.
	 */
	static Dao<OtherFolioPart, String> _dao = null;

	public static Dao<OtherFolioPart, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}
		return _dao;
	}

	OtherFolioPart() {}

	OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
		super(descriptor, folio);
	}

	@Override
	public void postConstruct() {
		this.addToCache(OtherFolioPart.class);
		super.postConstruct();
	}

	@Override
	protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public String toString() {
		return "[OtherFolioPart " + getId() + "]";
	}
}
