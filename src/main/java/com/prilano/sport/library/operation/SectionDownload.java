/*
 * Section download for the parts that are not yet installed, stored in its own table through a
 * lazily created DAO. reprioritizeArticle moves a queued article to the front, so it starts in the
 * next free download slot.
 */
package com.prilano.sport.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.FolioPart;

import java.sql.SQLException;

/**
 * Downloads the parts of a section that are not installed.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> {

    private static Dao<SectionDownload, String> _dao = null;

    public static Dao<SectionDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(SectionDownload.class);
        }
        return _dao;
    }

    public SectionDownload() {
        super();
    }

    /**
     * Makes the article's part the next to start, if it is still queued.
     */
    public void reprioritizeArticle(Article article) {
        // Has no effect when the article is not queued.
        moveToFront(article);
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadPart(FolioPart<?> part) {
        // An installed part is skipped even when the server has a newer version of it.
        return !part.isInstalled();
    }
}
