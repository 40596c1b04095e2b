package com.prilano.sport.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.prilano.sport.R;
import com.prilano.sport.persistence.datatypes.FolioPartType;
import com.prilano.sport.persistence.datatypes.OperationType;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is upgraded to version {@link #DATABASE_VERSION} by the
 * {@link UpgradeHelper}.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "com.prilano.sport.db";
    /**
     * Raising this makes SQLite call onUpgrade with the stored and new versions, so UpgradeHelper
     * must handle the new step.
     */
    private static final int DATABASE_VERSION = 7;
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        // The count is never decremented for a live instance, so at most one helper can ever be
        // built per process.
        if (_instanceCount.incrementAndGet() != 1) {
            // Undo the increment so the surviving instance still counts as the only one.
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }
        
        // Register custom datatypes.
        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        // Registered in the constructor so the custom types are known before any DAO is built on
        // this helper.
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    /**
     * Field-injected after the constructor returns, so it is null inside the constructor and must
     * be set before the database is first opened.
     */
    @Inject
    UpgradeHelper _upgradeHelper;

    /**
     * We don't want to create tables here. Definition found in ormlite_config.XML.
     *
     * On upgrade the {@link UpgradeHelper} is in charge.
     * The tables are defined in the respective migration scripts.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }

}
