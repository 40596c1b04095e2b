/*
 * Creates buffered file streams, zip readers and MD5 digests behind an injectable singleton, and
 * defines MonitoredInputStream, a pass-through stream that counts bytes read through it.
 * createMonitoredFileInputStream stacks a file stream, a buffer of the given size and the counter,
 * in that order, so the counter sees bytes as the caller receives them.
 */
package com.prilano.sport.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {
    @Inject
    public StreamFactory() {
    }

    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * bufferSize must be positive or BufferedInputStream throws IllegalArgumentException.
     */
    public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file), bufferSize);
    }

    public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        return new MonitoredInputStream(createFileInputStream(file, bufferSize));
    }

    /**
     * append true writes after the existing contents; false truncates the file first.
     */
    public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append));
    }

    public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
    }

    public ZipInputStream createZipInputStream(InputStream is) {
        return new ZipInputStream(is);
    }

    /**
     * A new digest is returned on each call, since a MessageDigest keeps state between update and
     * digest.
     */
    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }

    public static class MonitoredInputStream extends InputStream {
        private final InputStream _wrappedStream;
        /**
         * Bytes handed to the caller so far; the end-of-stream value -1 from read() is not
         * counted.
         */
        private int _bytesRead = 0;

        public MonitoredInputStream(InputStream wrappedStream) throws FileNotFoundException {
            _wrappedStream = wrappedStream;
        }

        @Override
        public int read() throws IOException {
            int b = _wrappedStream.read();
            if (b != -1) {
                _bytesRead++;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Delegating straight to the wrapped stream, not to this class's read(buffer, 0,
            // length), counts each call once.
            int count = _wrappedStream.read(buffer);
            _bytesRead += count;
            return count;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = _wrappedStream.read(buffer, offset, length);
            _bytesRead += count;
            return count;
        }

        @Override
        public void close() throws IOException {
            // Closing the outer buffered stream also closes the file beneath it; InputStream.close
            // itself does nothing.
            _wrappedStream.close();
            super.close();
        }

    }
}
