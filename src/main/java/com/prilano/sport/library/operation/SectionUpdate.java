/*
 * Section download for the parts that are missing or installed at another version than the
 * server's, stored in its own table through a lazily created DAO; FolioUpdate uses the same test
 * to pick sections.
 */
package com.prilano.sport.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.model.ContentImpl;
import com.prilano.sport.model.FolioPart;

import java.sql.SQLException;

/**
 * Downloads the parts of a section that are new or older than the server's version.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {

    private static Dao<SectionUpdate, String> _dao = null;

    public static Dao<SectionUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        }
        return _dao;
    }

    public SectionUpdate() {
        super();
    }

    static boolean isNewOrOutdated(ContentImpl<?> content) {
        // Example: a part installed at version 3 while the server has 4 is outdated; a part not
        // installed counts whatever its versions.
        return !content.isInstalled() || content.getInstalledVersion() != content.getCurrentServerVersion();
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadPart(FolioPart<?> part) {
        return isNewOrOutdated(part);
    }
}
