package com.prilano.sport.utils;

import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrappers around file system access.
 */
@Singleton
public class FileUtils {
    /** The set of Unicode normalization forms we support, in order of preference. */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = { Normalizer.Form.NFD, Normalizer.Form.NFC };
    /** File size units */
    private static final String[] FILE_SIZE_UNITS = new String[] {
        MainApplication.getResourceString(R.string.size_byte_abbr), //Byte
        MainApplication.getResourceString(R.string.size_kb_abbr), //Kilobyte
        MainApplication.getResourceString(R.string.size_mb_abbr), //Megabyte
        MainApplication.getResourceString(R.string.size_gb_abbr), //Gigabyte
        MainApplication.getResourceString(R.string.size_tb_abbr) //Terabyte
    };

	/**
	 * The FILE_SIZE_UNITS strings are read from resources when the class loads, so the application
	 * must exist before FileUtils is first touched.
	 */
	@Inject
	public FileUtils() {}

	/**
	 * Deletes the given root file and all nested files/directories iff all were
	 * deleted.
	 * 
	 * @param file
	 *            The root file
	 * @param filter
	 *            An optional filter, which files must match
	 *            to be deleted (a non-matching file will cause the algorithm to
	 *            return <code>false</code>)
	 * 
	 * @return true iff the whole file tree was removed successfully and all
	 *         files matched the filter (if it was given)
	 */
	public boolean recursiveDelete(final File file, final FileFilter filter) {
		// A null root fails fast instead of returning false.
		if (file == null) {
			throw new NullPointerException();
		}

		boolean deleted = true;
		if (file.isDirectory()) {
			final File[] childFiles = file.listFiles();
			if (childFiles != null) {
				for (final File childFile : childFiles) {
					// Keeps recursing into every child even after a failure, so as much as
					// possible is deleted; the "&& deleted" keeps any earlier failure.
					deleted = recursiveDelete(childFile, filter) && deleted;
				}
			}
		}

		// A directory is removed only if all of its children were. A file rejected by the filter
		// stays, and the result is then false.
		if ((deleted) && ((filter == null) || filter.accept(file))) {
			deleted = file.delete();
		} else {
			deleted = false;
		}

		return deleted;
	}

	/**
	 * See {@link File#createTempFile(String, String, File)}
	 */
	public File createTempFile(final String prefix, final String suffix,
			final File directory) throws IOException {
		return File.createTempFile(prefix, suffix, directory);
	}

	/**
	 * See {@link File#File(String)}
	 */
	public File createFile(final String pathname) {
		return new File(pathname);
	}

	/**
	 * See {@link File#File(File, String)}
	 */
	public File createFile(final File parent, final String child) {
		return new File(parent, child);
	}
	
	/**
	 * Appends the second path to the first {@link File} and returns a new 
	 * {@link File} <p> The second {@link String} should be formed to remove
	 * duplication of directory separators.
	 * 
	 * @param parent The file to append to.
	 * @param child The path to append to the file.
	 * @return the {@link File}.
	 */
	public File appendPathToFile(final File parent, final String child) {
		// The separator is added without any checks, so a child that starts with a separator gives
		// a doubled one.
		return createFile(parent.getAbsolutePath() + File.separatorChar + child);
	}

	/**
	 * See {@link StatFs#StatFs(String)}
	 */
	public StatFs createStatFs(final String path) {
		return new StatFs(path);
	}

	public boolean pathExists(final String path) {
		return new File(path).exists();
	}
	
	/**
     * Attempt to find a representation of the given file path that uses a
     * supported Unicode normalization form and exists on the file system. If
     * such a representation is found then it will be returned, otherwise the
     * given file path will be.
     * 
     * @param filePath Path to a file or directory.
     * @return A representation of the given file path that uses a supported
     *         Unicode normalization form and exists on the file system, or the
     *         given file path if no such representation was found.
     */
    public String normalizeUnicodeInFilePath(final String filePath) {
    	// An existing path is returned unchanged. Otherwise NFD is tried, then NFC, and a form is
    	// used only if it exists; if none does, the input is returned.
    	String result = filePath;
    	// If the given path is a path that exists on the file system, it must be in the correct unicode form, even
    	// if it is not considered "normalized" by the code below.
    	if (!pathExists(filePath)) {
	        for (final Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
	        	if (!Normalizer.isNormalized(filePath, form)) {
		            final String normalizedPath = Normalizer.normalize(filePath, form);
		            if (pathExists(normalizedPath)) {
		            	result = normalizedPath;
		                break;
		            }
	        	}
	        }
    	}
    	
    	return result;
    }
    
    /**
     * Convert a file size (in bytes) to a human-readable format.
     * 
     * @param size Size in bytes
     * @return The human-readable representation of the file size in an unit - bytes, KB, MB
     */
    public Pair<String, String> getReadableFileSize(long size) {
        // Zero or negative sizes give "0" with an empty unit, which also avoids log10 of zero.
        if (size <= 0) {
            return new Pair<String, String>("0", "");
        }
        // The unit index is the floor of log base 1024; for example 1536 gives 0.58 → index 0? No:
        // 1536 gives index 1 and shows "1.5" in the kilobyte unit. Sizes of 1024^5 or more would
        // pass the end of the five-unit table.
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat formatter = new DecimalFormat("#,##0.#");
        return new Pair<String, String>(formatter.format(size / Math.pow(1024, unitIndex)), 
                FILE_SIZE_UNITS[unitIndex]);
    }
    
    /**
     * A compatibility wrapper for determining if we can write files to the location of the provided file
     * on the filesystem.
     * 
     * @param file The file that points to a point on the filesystem where write access will be determined.
     * @return true if we can write, false otherwise.
     */
    public boolean canWriteCompat(final File file) {
    	if (file != null) {
    		final String state = EnvironmentCompat.getStorageState(file);
    		// An "unknown" state happens when the storage state cannot be determined, so the code
    		// falls back to the file's own canWrite.
    		if ("mounted".equals(state) || ("unknown".equals(state) && file.canWrite())) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public File buildPath(File file, String...additionalParts) {
        for (String part : additionalParts) {
            // A null start makes the first part a root-relative File; with no parts the input,
            // even null, is returned.
            file = file == null ? new File(part) : new File(file, part);
        }
        return file;
    }
    
    public File ensureDirExists(File dir) {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // mkdirs can return false when another caller made the directory first, so
                // existence is checked again before reporting failure. Returns null on failure.
                if (!dir.exists()) {
                    DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
                    dir = null;
                }
            }
        }
        return dir;
    }
    
    public String readFirstLine(final File file, Charset charset) throws IOException {
    	return Files.readFirstLine(file, charset);
    }

    public void write(final byte[] bytes, final File file) throws IOException {
    	Files.write(bytes, file);
    }
    
    public void touch(final File file) throws IOException {
    	Files.touch(file);
    }
	
}
