package com.prilano.sport.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton 
public class PersistenceManager { 
    
    @Inject 
    ModelObjectCache _modelObjectCache; 
    
    @Inject 
    ApplicationOpenHelper _helper; 
    
    @Inject 
    public PersistenceManager() { 
        
    } 
      
    /** 
     * This will create the table if it is not already existing, and associate the correct cache
     * to the dao for retrieve all of a IDs object. 
     */ 
    public <T, ID> Dao<T, ID> createDao(Class<T> classType, Class<ID> idType) throws SQLException { 
        ConnectionSource connectionSource = _helper.getConnectionSource(); 
        // Creates the table before the DAO so the first query does not hit a missing table; it
        // does nothing if the table exists.
        TableUtils.createTableIfNotExists(connectionSource, classType); 
        
        Dao<T, ID> dao = DaoManager.createDao(connectionSource, classType); 
        // Every DAO shares the single cache, so objects loaded through any DAO get injection and
        // post construct.
        dao.setObjectCache(_modelObjectCache); 
        return dao; 
    } 
    
    /** 
     * Returns a default DAO with String as ID type.   
     */ 
    public <T> Dao<T, String> createDao(Class<T> classType) throws SQLException { 
        // Convenience overload for entities keyed by String.
        return createDao(classType, String.class); 
    } 
}
