/*
 * Runs one-time upgrade work for the app: the version stored as "oldViewerVersion" in the
 * "UpgradePrefs" preferences is compared with MainApplication.VIEWER_VERSION, entitlement
 * re-registration or re-authentication is queued for older installs, and deletion of stale folio
 * directories is handed to the BackgroundExecutor. upgradeDatabase migrates the SQLite schema in
 * steps chosen by oldVersion, and each step checks tableExists so tables that are absent are
 * skipped. Both upgrade paths look for a "cleanDataOnFirstUpgrade" entry in the "library" assets
 * folder to decide whether to wipe data. Each cleanup Runnable writes its own "Done" flag to
 * UpgradePrefs when it finishes, and the IfNeeded methods read that flag so a cleanup that has
 * completed is not queued again.
 */
package com.prilano.sport.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prilano.sport.MainApplication;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.SharedPreferencesFactory;
import com.prilano.sport.utils.Version;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The four dependencies are set by member injection after the no-argument constructor runs, so
 * they are still null during construction; the Runnables below only read them when run.
 */
@Singleton
public class UpgradeHelper
{
	@Inject SharedPreferencesFactory _sharedPreferencesFactory; 
	@Inject EntitlementService _entitlementService;
	@Inject FileUtils _fileUtils;
	@Inject BackgroundExecutor _backgroundExecutor; 
    
	/**
	 * Deletes the ".library", ".previews" and ".temp" entries under the external files directory,
	 * but only those that exist and are directories, so a plain file with one of these names is
	 * left in place.
	 */
	protected Runnable _cleanUpLegacyFolios = new Runnable()
    {
		public void run()
		{
			SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    		File foliosDir = MainApplication.getAppContext().getExternalFilesDir(null);
    		String[] subpaths = { ".library", ".previews", ".temp" };

    		for(int i=0; i<subpaths.length; i++)
    		{
    			final String subpath = subpaths[i];
    			File subpathDir = _fileUtils.createFile(foliosDir, subpath);
    			if(subpathDir.exists() && subpathDir.isDirectory())
    			{
        			_fileUtils.recursiveDelete(subpathDir, null);
    			}
    		}
    		
    		// The flag is written only after the loop, so if a delete throws, the flag stays false
    		// and the next upgradeViewer call queues this work again.
    		Editor edit = upgradePrefs.edit();
    		edit.putBoolean("cleanUpLegacyFoliosDone", true);
    		edit.apply();
		}
    };

	/**
	 * Wipes the whole external files directory and the internal cache directory, not just folio
	 * subfolders; upgradeViewer queues it only when the clean-data asset is present.
	 */
	protected Runnable _cleanUpAbrilFolios = new Runnable()
    {
		public void run()
		{
			SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    		File foliosDir = MainApplication.getAppContext().getExternalFilesDir(null);
    		File cacheDir = MainApplication.getAppContext().getCacheDir();

   			_fileUtils.recursiveDelete(foliosDir, null);
   			_fileUtils.recursiveDelete(cacheDir, null);
    		
    		Editor edit = upgradePrefs.edit();
    		edit.putBoolean("cleanUpAbrilFoliosDone", true);
    		edit.apply();
		}
    };

	/**
	 * Steps run in this order: the legacy cleanup is queued whatever the versions, then the
	 * clean-data asset is checked, then versions are compared. For example, a stored 31.2 queues
	 * both re-registration and authentication, 31.3 queues only authentication, and 31.4 or newer
	 * queues neither. The current version is stored in both branches, so these requests are made
	 * once per version change.
	 */
	public void upgradeViewer()
	{
		Version current = MainApplication.VIEWER_VERSION;
		Version old = getOldVersion();
		
		// Always clean up legacy folios
		this.cleanUpLegacyViewerFoliosIfNeeded();
		
		// If the "clean data on first upgrade" asset is present, clean all the data
		boolean cleanDataFlag = false;
		try 
		{
			// AssetManager.list returns the entry names in the "library" asset folder; an
			// IOException leaves the flag false, so the asset counts as absent.
			List<String> assets = Arrays.asList(MainApplication.getAppContext().getAssets().list("library"));
			if(assets.contains("cleanDataOnFirstUpgrade"))
				cleanDataFlag = true;
		}
		catch (IOException e) 
		{
		}
			
		if(cleanDataFlag)
			this.cleanUpAbrilFoliosIfNeeded();

		if(!old.equals(current))
		{
			// A 0.0.0 comes from the default in getOldVersion, meaning the key was never written;
			// an entitlement ticket in EntitlementPrefs tells an install made before versions were
			// stored apart from a fresh install.
			if(old.equals(new Version(0,0,0)) && !this.oldPreferencesFound())
			{
				// If upgrade number is default, and there are no old preferences, this is a fresh install
				// So just set current version
				this.setCurrentVersion();
			}
			else
			{
				// If old version is older than 31.3, reregister device
				if(old.compareTo(new Version(31, 3)) < 0)
					_entitlementService.queueReregisterDevice();
				
				// If old version is older than 31.4, reauthenticate user
				if(old.compareTo(new Version(31, 4)) < 0)
					_entitlementService.queueAuthenticate();
				

				this.setCurrentVersion();
			}
		}
	}

	/**
	 * Each block runs when oldVersion is below its target, so an oldVersion of 3 runs the blocks
	 * for 4, 5 and 6 in order and then possibly the drop block. The blocks must stay in ascending
	 * order. newVersion is not read.
	 */
	public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	// Handle change between version 1 and 2
    	if(oldVersion < 2)
    	{
    		// Recreate the table with the new schema and copy the rows over
    		if(this.tableExists(db, "article"))
    		{
    			// SQLite cannot redefine existing columns, so the table is rebuilt: create a temp
    			// table with the new schema, copy the rows, drop the old table, rename. SELECT *
    			// copies by position, so the old table must have the same column count and order
    			// as this list.
    			db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
    	   		db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
    	   		db.execSQL("DROP TABLE `article`;");
    	   		db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
    		}

    		// Recreate the table with the new schema and copy the rows over
    		if(this.tableExists(db, "otherfoliopart"))
    		{
    			// Same rebuild as for article; the old otherfoliopart columns must match this list
    			// by position.
    			db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
	    		db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
	    		db.execSQL("DROP TABLE `otherfoliopart`;");
	    		db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
    		}
    		
    		// Drop obsolete "partdownload" table
    		db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
    	}

    	// Handle change between version 2 and 3
    	if((oldVersion < 3) && this.tableExists(db, "folio"))
    	{
    		// Add new columns
    		db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
    		db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
    	}
    	
    	// Handle change between version 3 and 4
    	if(oldVersion < 4)
    	{
    		if(this.tableExists(db, "article"))
    			db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
    		
    		if(this.tableExists(db, "folio"))
    		{
    			db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
 
    			// Backfills only rows with installedVersion above -1: free folios get 'free' and
    			// the rest copy entitlementType. An isFree value other than 1 or 0 gives NULL
    			// because the CASE has no ELSE. Rows at -1 or below stay NULL.
    			db.execSQL("UPDATE `folio`" +
    						" SET `downloadEntitlementType` =" +
    						" CASE `isFree`" +
    						" WHEN 1" +
    						" THEN 'free'" +
    						" WHEN 0" +
    						" THEN `entitlementType`" +
    						" END" +
    						" WHERE `installedVersion` > -1;");
    		}
   		}
    	
    	// Handle change between version 4 and 5
    	if(oldVersion < 5 && this.tableExists(db, "folio"))
		{
			db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
			db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
		}
    	
    	// Handle change between version 5 and 6
    	if(oldVersion < 6)
    	{
    		if (this.tableExists(db, "folio"))
    		{
    			db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
    			// Every existing row is marked as persistent, since a newly added column is NULL
    			// for old rows.
    			db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");

    			db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
    			// Folios with installedVersion -1 lose their localRoot, and installed folios are
    			// tagged with the 'internal' volume; the other tables get the volumeId column but
    			// keep NULL.
    			db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
    			db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
    		}

    		if (this.tableExists(db, "article"))
    		{
    			db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
    			db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");

    			db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
    		}

    		if (this.tableExists(db, "section"))
    		{
    			db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
    			db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");

    			db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
    		}
    		
    		if (this.tableExists(db, "otherfoliopart"))
    		{
    			db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
    			db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");

    			db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
    		}
        }
    	
		// If the "clean data on first upgrade" asset is present, drop all the tables
    	boolean cleanDataFlag = false;
    	try 
		{
			List<String> assets = Arrays.asList(MainApplication.getAppContext().getAssets().list("library"));
			if(assets.contains("cleanDataOnFirstUpgrade"))
				cleanDataFlag = true;
		}
		catch (IOException e) 
		{
		}
    	
    	// Drops every listed table after the migrations above have run; this method creates none
    	// of them again.
    	if(oldVersion < 7 && cleanDataFlag)
    	{
			db.execSQL("DROP TABLE IF EXISTS `folio`;");
			db.execSQL("DROP TABLE IF EXISTS `article`;");
			db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
			db.execSQL("DROP TABLE IF EXISTS `section`;");
			db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
			db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
			db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
			db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
			db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
           	db.execSQL("DROP TABLE IF EXISTS `subscription`;");
        	db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
    	}
    }
	
	private boolean oldPreferencesFound()
	{
		// Only a non-null "entitlementTicket" counts, so even an empty stored string is reported
		// as found.
		SharedPreferences entitlementPrefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
    	String entitlementTicket = entitlementPrefs.getString("entitlementTicket", null);
    	
    	return entitlementTicket != null;
	}
	
	private Version getOldVersion()
	{
    	SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    	// A missing key yields "0.0.0", which upgradeViewer treats as a possible fresh install.
    	return Version.fromString(upgradePrefs.getString("oldViewerVersion", "0.0.0"));
	}
	

	private void setCurrentVersion()
	{
		SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    	Editor edit = upgradePrefs.edit();
    	// Storing the running version makes the next upgradeViewer call find old equal to current
    	// and skip the version-based steps.
    	edit.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
    	edit.apply();
	}
	
	private boolean tableExists(SQLiteDatabase db, String tableName)
	{
		// Matches any schema object in sqlite_master by name, so an index or view with this name
		// also gives true. The cursor is closed on both paths before returning.
		Cursor c = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] { tableName });
		if(c != null)
		{
			if(c.getCount() > 0) 
			{
				c.close();
				return true;
			}
			
    		c.close();
		}
		
		return false;
	}

	protected void cleanUpLegacyViewerFoliosIfNeeded()
	{
		SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    	// The flag defaults to false and is set only when the Runnable finishes, so a second call
    	// made before it completes queues the cleanup again.
    	if(!upgradePrefs.getBoolean("cleanUpLegacyFoliosDone", false))
    		_backgroundExecutor.execute(_cleanUpLegacyFolios);    	    	
	}
	
	protected void cleanUpAbrilFoliosIfNeeded()
	{
		SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    	// Same check as the legacy cleanup, using the "cleanUpAbrilFoliosDone" flag set by
    	// _cleanUpAbrilFolios.
    	if(!upgradePrefs.getBoolean("cleanUpAbrilFoliosDone", false))
    		_backgroundExecutor.execute(_cleanUpAbrilFolios);    	    	
	}
}
