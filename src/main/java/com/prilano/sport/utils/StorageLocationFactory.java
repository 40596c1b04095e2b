package com.prilano.sport.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to create {@link StorageLocation} objects.
 */
@Singleton
public class StorageLocationFactory
{


    @Inject
    public StorageLocationFactory()
    {

    }

    /**
     * Create a storage location for a directory. Location will have both file and volume Id
     *
     * @param rootFolder the root folder
     * @return the StorageLocation. null if it can't be created
     */
    StorageLocation createStorageLocation(File rootFolder)
    {
        StorageLocation result = null;
        try
        {
            // Any IOException from reading or writing a marker file ends up as a null result. The
            // null check on the file throws an unchecked exception, which is not caught.
            result = new StorageLocation(rootFolder);
        }
        catch (IOException e)
        {
            // swallow. Unable to create StorageLocation. Return null
        }
        return result;
    }

    /**
     * Create a storage location that has no file object, but just has volume id and total bytes available
     *
     * @param volumeId   the volume Id of the domain
     * @param totalBytes the total bytes in that volume id
     * @return the storage location
     */
    StorageLocation createStorageLocation(String volumeId, long totalBytes)
    {
        // This path never touches the disk, so it cannot fail the way the file form can.
        return new StorageLocation(volumeId, totalBytes);
    }


}
