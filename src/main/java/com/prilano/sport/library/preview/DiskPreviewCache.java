/*
 * Keeps folio preview images as JPEG files in one directory and indexes them in a database table
 * of FolioPreviewRecords keyed by folio id, orientation, width and height. Every lookup goes
 * through getCurrentRecord, which counts a record as a hit only when its version equals the
 * folio's current preview version for that orientation and its file still exists. cachePreview
 * encodes the bitmap to a new temp file before it creates or updates the record, so a failure
 * while encoding leaves the existing record as it was. Replaced and trimmed files are deleted on
 * the background executor. The public methods synchronize on the cache, so record reads and writes
 * never interleave, while getPreview decodes its file outside that lock.
 */
package com.prilano.sport.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.persistence.ApplicationOpenHelper;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A PreviewCache keeping JPEG files in its directory, one FolioPreviewRecord per folio, orientation
 * and size; a record whose version is not the folio's current preview version is a miss.
 */
class DiskPreviewCache implements PreviewCache {

    /**
     * The table of FolioPreviewRecords, made on first use.
     */
    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        /**
         * Null until the first getDao call creates the table and the DAO; every later call reuses
         * it.
         */
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * Synchronized so only one thread creates the table and the DAO; createTableIfNotExists
         * leaves an existing table alone.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
                _dao = DaoManager.createDao(_helper.getConnectionSource(), FolioPreviewRecord.class);
            }
            return _dao;
        }

        /**
         * Matches all four key columns and returns the first matching row, or null when there is
         * none.
         */
        FolioPreviewRecord getRecord(PreviewDescriptor descriptor) throws SQLException {
            Map<String, Object> key = new HashMap<String, Object>();
            key.put("folioId", descriptor.folio.getId());
            key.put("orientation", descriptor.orientation);
            key.put("width", descriptor.dimensions.width);
            key.put("height", descriptor.dimensions.height);
            List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(key);
            return records.isEmpty() ? null : records.get(0);
        }

        List<FolioPreviewRecord> getAllRecords() throws SQLException {
            return getDao().queryForAll();
        }

        void saveRecord(FolioPreviewRecord record) throws SQLException {
            // createOrUpdate inserts a record that is not yet stored and updates the stored row
            // otherwise.
            getDao().createOrUpdate(record);
        }

        void deleteRecord(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }
    }

    private final File _directory;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    DiskPreviewCache(File directory, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory,
                     BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _directory = directory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        // The file is taken from the record under the lock and decoded after the lock is released,
        // so a slow decode does not hold up cachePreview or trimCache.
        final File file;
        synchronized (this) {
            FolioPreviewRecord record = getCurrentRecord(descriptor);
            if (record == null) {
                return null;
            }
            file = record.cachedImageFile;
        }
        return _bitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    public synchronized boolean cachePreview(RefCountedBitmap refBitmap, PreviewDescriptor descriptor) {
        // A current preview already on disk counts as success without writing anything, so
        // repeated calls for the same descriptor are cheap.
        if (getCurrentRecord(descriptor) != null) {
            return true;
        }
        File file = null;
        try {
            _fileUtils.ensureDirExists(_directory);
            // Each preview gets a new unique file name, so the new image never overwrites the file
            // that an existing record still points to.
            file = _fileUtils.createTempFile("preview", ".jpg", _directory);
            OutputStream out = _streamFactory.createFileOutputStream(file, false);
            try {
                // compress returns false when it cannot encode the bitmap; turning that into an
                // IOException sends it through the same cleanup as a write failure.
                if (!refBitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("Could not encode the preview.");
                }
            } finally {
                // Closed in finally so the stream is released even when encoding fails.
                out.close();
            }

            // An existing record for this key, even a stale one, is reused so the table keeps one
            // row per key, and its old image file is queued for deletion.
            FolioPreviewRecord record = _recordManager.getRecord(descriptor);
            if (record == null) {
                record = new FolioPreviewRecord();
                record.folioId = descriptor.folio.getId();
                record.orientation = descriptor.orientation;
                record.width = descriptor.dimensions.width;
                record.height = descriptor.dimensions.height;
            } else {
                deleteInBackground(record.cachedImageFile);
            }
            // This stamp is what getCurrentRecord later checks: a portrait descriptor on a folio
            // whose portrait preview version is 3 stores 3, and when the folio moves to 4 the
            // record becomes a miss.
            record.version = getVersion(descriptor);
            record.cachedImageFile = file;
            _recordManager.saveRecord(record);
            return true;
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Could not cache the preview of %s on disk.", descriptor);
            // Removes the partly written file so failures leave no orphan JPEGs; file is still
            // null when the failure came before the file was created.
            if (file != null) {
                file.delete();
            }
            return false;
        } catch (SQLException e) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Could not cache the preview of %s on disk.", descriptor);
            if (file != null) {
                file.delete();
            }
            return false;
        }
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        return getCurrentRecord(descriptor) != null;
    }

    @Override
    public synchronized void trimCache(Collection<Folio> retainedFolios) throws InterruptedException {
        // Keeps only the records whose folio id belongs to a retained folio, so an empty
        // collection clears the whole cache.
        Set<String> folioIds = new HashSet<String>();
        for (Folio folio : retainedFolios) {
            folioIds.add(folio.getId());
        }
        try {
            for (FolioPreviewRecord record : _recordManager.getAllRecords()) {
                // Checked once per record so a long trim can be cancelled. Thread.interrupted
                // clears the flag, and the thrown exception carries the interrupt to the caller.
                // Records deleted before the interrupt stay deleted.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (!folioIds.contains(record.folioId)) {
                    _recordManager.deleteRecord(record);
                    deleteInBackground(record.cachedImageFile);
                }
            }
        } catch (SQLException e) {
            // A database error ends the trim; records removed before it stay removed.
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Could not trim the disk preview cache.");
        }
    }

    /**
     * Returns null for a missing record, a version mismatch, a record without a file or a file
     * that no longer exists, and also when the database read fails, so callers treat errors as
     * misses.
     */
    private FolioPreviewRecord getCurrentRecord(PreviewDescriptor descriptor) {
        try {
            FolioPreviewRecord record = _recordManager.getRecord(descriptor);
            if (record != null && record.version == getVersion(descriptor)
                    && record.cachedImageFile != null && record.cachedImageFile.exists()) {
                return record;
            }
        } catch (SQLException e) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Could not read the disk preview record of %s.", descriptor);
        }
        return null;
    }

    private static int getVersion(PreviewDescriptor descriptor) {
        // PORTRAIT uses the portrait preview version and every other orientation uses the
        // landscape one.
        return descriptor.orientation == Orientation.PORTRAIT ?
                descriptor.folio.getPortraitPreviewVersion() :
                descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * Deletion runs on the executor so callers that hold the cache lock do not wait on the file
     * system; a null file is ignored.
     */
    private void deleteInBackground(final File file) {
        if (file != null) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    file.delete();
                }
            });
        }
    }
}
