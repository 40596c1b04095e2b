package com.prilano.sport.library.operation;

/**
 * Class that represents the progress for a particular download. Contains the byte counts for
 * the download, validation and extraction phases.
 */
public class DownloadProgress
{
    /**
     * The total number of expected bytes for downloading.
     */
    private long _totalBytes = 0;
    /**
     * The number of bytes downloaded.
     */
    private long _bytesDownloaded = 0;
    /**
     * The number of bytes validated.
     */
    private long _bytesValidated = 0;
    /**
     * The number of bytes extracted.
     */
    private long _bytesExtracted = 0;

    /**
     * Constructor.
     * @param totalBytes total number of bytes to download.
     */
    public DownloadProgress(long totalBytes)
    {
        _totalBytes = totalBytes;
    }

    /**
     * Sets the number of bytes downloaded.
     * @param number the number of bytes
     */
    protected void setBytesDownloaded(long number)
    {
        _bytesDownloaded = number;
    }

    /**
     * @return the expected total number of bytes to download
     */
    public long getTotalBytes()
    {
        return _totalBytes;
    }

    /**
     * @return the number of bytes currently downloaded
     */
    public long getBytesDownloaded()
    {
        return _bytesDownloaded;
    }

    /**
     * @return the number of bytes currently validated
     */
    public long getBytesValidated()
    {
        return _bytesValidated;
    }

    /**
     * @return the number of bytes currently extracted
     */
    public long getBytesExtracted()
    {
        return _bytesExtracted;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each long is folded into an int by XORing its high and low halves, the same fields that
        // equals compares.
        result = (prime * result) + (int)(_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = (prime * result) + (int)(_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = (prime * result) + (int)(_bytesValidated ^ (_bytesValidated >>> 32));
        result = (prime * result) + (int)(_totalBytes ^ (_totalBytes >>> 32));

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Starts true, so an object of the same class with all four counts equal stays equal.
        boolean equals = true;

        if (this == obj)
        {
            equals = true;
        }
        else if (obj == null)
        {
            equals = false;
        }
        else if (getClass() != obj.getClass())
        {
            equals = false;
        }
        else
        {
            final DownloadProgress other = (DownloadProgress)obj;

            if (_bytesDownloaded != other._bytesDownloaded)
            {
                equals = false;
            }
            else if (_bytesExtracted != other._bytesExtracted)
            {
                equals = false;
            }
            else if (_bytesValidated != other._bytesValidated)
            {
                equals = false;
            }
            else if (_totalBytes != other._totalBytes)
            {
                equals = false;
            }
        }

        return equals;
    }

    /**
     * Copies this instance's values into the other instance, replacing each with the given value if not null.
     * @param other the other instance.
     * @param totalBytes the value, or null.
     * @param bytesDownloaded the value, or null.
     * @param bytesExtracted the value, or null.
     * @param bytesValidated the value, or null.
     */
    protected void override(DownloadProgress other, final Long totalBytes, final Long bytesDownloaded, final Long bytesExtracted,
                            final Long bytesValidated)
    {
        other._totalBytes = (totalBytes != null) ? totalBytes : _totalBytes;
        other._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : _bytesDownloaded;
        other._bytesValidated = (bytesValidated != null) ? bytesValidated : _bytesValidated;
        other._bytesExtracted = (bytesExtracted != null) ? bytesExtracted : _bytesExtracted;
    }
}
