package com.prilano.sport.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Represents a version using a three-part system, with major, minor, and
 * revision values found in the string representation, as: "1.2.3". Note that
 * leading 0s are unimportant - "1.1.7" is the same as "01.1.00007"
 */
public class Version implements Serializable, Comparable<Version>
{
    private static final long serialVersionUID = 1L;

    private static final Pattern _versionParsePattern = Pattern.compile("\\.");

    private int _major;
    private int _minor;
    private int _revision;

    /**
     * Constructor for Version class
     */
    public Version()
    {
        this(0, 0, 0);
    }

    /**
     * Constructor for Version class.
     * 
     * @param major the major version
     * @param minor the minor version
     */
    public Version(int major, int minor)
    {
        this(major, minor, 0);
    }

    /**
     * Constructor for Version class.
     * 
     * @param major the major version
     * @param minor the minor version
     * @param revision the revision version
     */
    public Version(int major, int minor, int revision)
    {
        this._major = major;
        this._minor = minor;
        this._revision = revision;
    }

    /**
     * Getter for major version
     * 
     * @return the major version
     */
    public int getMajor()
    {
        return _major;
    }

    /**
     * Getter for minor version
     * 
     * @return the minor version
     */
    public int getMinor()
    {
        return _minor;
    }

    /**
     * Getter for revision version
     * 
     * @return the revision version
     */
    public int getRevision()
    {
        return _revision;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object)
    {
        boolean equal = true;
        // A null argument is not an instance of Version, so equals(null) is false.
        if (object instanceof Version)
        {
            Version other = (Version) object;
            if (other != this)
            {
                if (this._major != other._major || this._minor != other._minor || this._revision != other._revision)
                {
                    equal = false;
                }
            }
        }
        else
        {
            equal = false;
        }
        return equal;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int hashCode = 0;
        // Combines the three parts with multiplier 37; for 1.2.3 the result is (1 * 37 + 2) * 37 +
        // 3 = 1446.
        hashCode = hashCode * 37 + _major;
        hashCode = hashCode * 37 + _minor;
        hashCode = hashCode * 37 + _revision;
        return hashCode;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }

    public String toCompactString()
    {
        String result = String.valueOf(_major);
        // Drops trailing zero parts: 1.0.0 gives "1", 1.2.0 gives "1.2", 1.0.3 gives "1.0.3".
        if (_minor != 0 || _revision != 0)
        {
            result += "." + _minor;
            if (_revision != 0)
            {
                result += "." + _revision;
            }
        }
        return result;
    }

    /**
     * Parses a string version to a Version object. Values that can't be parsed, and those after them, stay 0.
     * 
     * @param verStr the string version
     * @return a Version object from which the version can be gathered
     */
    public static Version fromString(String verStr)
    {
        Version ver = new Version();
        // A null argument throws. Example: "2.x.5" sets major 2, then minor fails to parse and
        // both minor and revision stay 0; parts beyond the third are ignored.
        String[] parts = _versionParsePattern.split(verStr);
        try
        {
            if (parts.length > 0)
            {
                ver._major = Integer.parseInt(parts[0]);
                if (parts.length > 1)
                {
                    ver._minor = Integer.parseInt(parts[1]);
                    if (parts.length > 2)
                    {
                        ver._revision = Integer.parseInt(parts[2]);
                    }
                }
            }
        }
        catch (NumberFormatException ignored)
        {
            /*
             * Values that can't be parsed are left at 0.
             */
        }
        return ver;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Version another)
    {
        if (this._major != another._major)
        {
            // Subtraction can overflow for parts of opposite sign with large magnitude; the usual
            // version numbers are small and non-negative.
            return this._major - another._major;
        }

        if (this._minor != another._minor)
        {
            return this._minor - another._minor;
        }

        return this._revision - another._revision;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // A format number written before the fields so the stream layout can be recognized when
        // read back.
        long version = 1;
        oos.writeLong(version);

        oos.writeInt(_major);
        oos.writeInt(_minor);
        oos.writeInt(_revision);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // The format number is read only to advance the stream; every value is read with the same
        // three-int layout.
        long version = ois.readLong(); // read version

        _major = ois.readInt();
        _minor = ois.readInt();
        _revision = ois.readInt();
    }
}
