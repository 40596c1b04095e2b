package com.prilano.sport.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A StorageLocation represents a space where the library content is stored.
 */
public class StorageLocation
{
    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;


    private String _volumeId = null;
    private Long _totalBytes = null;
    private final File _file;
    private final boolean _isInternal;


    /**
     * Constructor is package private because we rely on factory to construct these
     *
     * @param file the directory file
     * @throws java.io.IOException Throws if can't write location marker files.
     */
    StorageLocation(File file) throws IOException
    {
        // Injection has to run first, because _fileUtils is used further down in this constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (file == null)
        {
            throw new NullPointerException("file must not be null");
        }

        _file = file;
        // Only the app's own external files directory counts as internal; every other directory
        // gets marker files.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));


        _fileUtils.ensureDirExists(_file);

        if (!_isInternal)
        {
            // If you are an external card, check/write marker files, get volume Id

            File volumeFile = _fileUtils.createFile(_file, ".volumeid");

            // A volume id file that exists but is empty or unreadable is regenerated below with a
            // new random id.
            boolean keepGoing = volumeFile.exists();

            if (keepGoing)
            {
                try
                {
                    String firstLine = _fileUtils.readFirstLine(volumeFile, Charsets.UTF_8);
                    if (firstLine == null)
                    {
                        keepGoing = false;
                    }
                    else
                    {

                        _volumeId = firstLine;

                    }
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    // continue
                    keepGoing = false;
                }
            }

            if (!keepGoing)
            {
                // The new id is written to the directory, so later constructions for the same
                // volume read back the same id.
                String newVolumeId = UUID.randomUUID().toString();

                try
                {
                    _fileUtils.write(newVolumeId.getBytes(Charsets.UTF_8), volumeFile);
                    _volumeId = newVolumeId;
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // The exception is rethrown so the factory returns null instead of a location
                    // with no volume id.
                    throw e;
                }
            }

            // If you are an external card, write nomedia file
            File nomedia = _fileUtils.createFile(_file, ".nomedia");
            // The .nomedia file is created only if absent. A failure to create it also aborts
            // construction.
            if (!nomedia.exists())
            {
                try
                {
                    _fileUtils.touch(nomedia);
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        }
        else
        {
            // if you are internal, volume id is always "internal"
            _volumeId = "internal";
        }
    }

    /**
     * Constructor is package private because we rely on factory to construct these
     *
     * @param volumeId   the volume Id
     * @param totalBytes the total bytes in the volume
     */
    StorageLocation(String volumeId, long totalBytes)
    {

        // This form has no file: canWrite gets a null file, getFreeBytes returns 0, and
        // getTotalBytes returns the given value.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._volumeId = volumeId;
        this._totalBytes = totalBytes;
        this._isInternal = false;
        this._file = null;
    }

    /**
     * Can we write?
     *
     * @return true if can write. False otherwise.
     */
    public boolean canWrite()
    {
        return _fileUtils.canWriteCompat(_file);
    }

    /**
     * Return volume Id
     * @return volume Id
     */
    public String getVolumeId()
    {
        return _volumeId;
    }

    public long getTotalBytes()
    {
        // The total is computed lazily on first call and then cached. Free space is not cached,
        // because it changes.
        if (_totalBytes == null)
        {
            if (_file == null)
            {
                // Don't expect to get here. Only way we can have a null file is if the totalBytes is set
                _totalBytes = 0l;
            }
            else
            {
                _totalBytes = _file.getTotalSpace();
            }
        }
        return _totalBytes;
    }

    public long getFreeBytes()
    {
        if (_file == null)
        {
            return 0;
        }
        else
        {
            return _file.getUsableSpace();
        }
    }


    public File getFile()
    {
        return _file;
    }

    public boolean isInternal()
    {
        return _isInternal;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal locations always hash alike. A file-less
        // location compares by volume id alone.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object other)
    {
        boolean equal = false;
        if (other instanceof StorageLocation)
        {
            StorageLocation otherLocation = (StorageLocation) other;
            equal = Objects.equal(this._file, otherLocation._file) && Objects.equal(this._volumeId, otherLocation._volumeId);
        }
        return equal;
    }

    @Override
    public String toString()
    {
        return Objects.toStringHelper(this).add("file", _file).add("volumedId", _volumeId).toString();
    }
}
