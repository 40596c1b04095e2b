package com.prilano.sport.library.operation;

import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.library.operation.exceptions.DistributionException;
import com.prilano.sport.library.operation.exceptions.PartDownloadException;
import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.model.Content;
import com.prilano.sport.model.FolioPart;
import com.prilano.sport.persistence.PostConstruct;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.HttpUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * This class describes the download task of a Part.
 */
public class PartDownload extends Operation<PartDownload.Progress>
    implements PostConstruct {

    /* ********************************************** Members ******************************************************** */

    @Inject
    NavigationController _navigationController;
    /** Background executor for queueing processing threads **/
    @Inject
    BackgroundExecutor _executor;
    /** Logging service for reporting downloading and unpacking issues to the server **/
    @Inject
    LoggingService _loggingService;
    /** Communication layer to establish connections to the server for downloading Parts **/
    @Inject
    DistributionService _distributionService;

    /** Optimal wrapper for standard java.io streams **/
    @Inject
    StreamFactory _streamFactory;

    @Inject
    FileUtils _fileUtils;

    /** Local copy of the FolioPart entry to download **/
    protected FolioPart<?> _part = null;

    /** Set when we start downloading if the CDN server reports that it supports http range header **/
    private boolean _serverSupportsRange = true;

    /** Length of the download in bytes as reported by the server **/
    private long _contentLength = 0;

    /** How many bytes of the package have been downloaded from the CDN so far **/
    private long _bytesDownloaded = 0;

    /**
     * Time of the last progress update event. Updates are throttled to one per 250 milliseconds,
     * except for the final update.
     */
    private long _lastProgressTime = -1;

    /* ********************************************* Constructors **************************************************** */

    /**
     * New Definition of a PartDownload operation for the given {@link com.prilano.sport.model.FolioPart}
     */
    public PartDownload(FolioPart<?> part) {
        // All four capability flags are set before injection; postConstruct then makes the part
        // the owner of this operation.
        super(true);
        _part = part;
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // setOwner runs after super.postConstruct so the base class is fully initialised before
        // the owner is assigned.
        setOwner(_part);
    }

    @Override
    protected void updateProgress(Progress progress) {
        long now = System.currentTimeMillis();
        // Throttles listeners to one update per 250 ms. A final progress (extracted equals total)
        // always passes, so the completion event is never dropped.
        if (progress.isFinal() || (now - _lastProgressTime) > 250L) {
            _lastProgressTime = now;
            super.updateProgress(progress);
        }
    }

    /* ************************************************* Methods ***************************************************** */
    /**
     * Getter for part
     */
    public FolioPart<?> getPart() {
        return _part;
    }

    /**
     * A Part Download occurs in multiple discrete steps:
     * Step 1 downloads the part archive from the Content Distribution Network (CDN) to a local temp file
     * Step 2 validates the MD5 checksum of the temp file
     * Step 3 extracts the archive into the root of the part
     */
    @Override
    public void doWork() throws Throwable {
        if (_part == null) {
            throw new IllegalStateException("setPart was never called for PartDownload");
        }
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Size: %s bytes", _part.getId(), _part.getDownloadSize());
        // The installed version is recorded before any bytes arrive; cleanUp resets it to -1 when
        // the operation ends in any state other than FAILED.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
        try {
            // A persistence failure here is only logged so the download still runs. The second
            // persist in doProgressiveDownload is not guarded and propagates SQLException.
            _part.persist();
        } catch (SQLException e) {
            /* Eat the exception and continue with the download */
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist part.");
        }
        doProgressiveDownload();
    }

    private void doProgressiveDownload()
        throws Throwable {
        long td, t = System.currentTimeMillis();

        if (_part.getTempFile(_key).exists()) {
            // Resume point for a range request. The cast to int truncates files of 2 GiB or more
            // before the value is widened back to long.
            _bytesDownloaded = (int) _part.getTempFile(_key).length();
        }

        _part.persist();

        // A known content length of zero means no connection has reported one yet, so the download
        // is attempted; once known, a temp file already at full length skips straight to
        // validation.
        if (_contentLength == 0 || _bytesDownloaded < _contentLength) {
            // A download size of -1 means the size is unknown, so the download always runs;
            // otherwise it runs only while the temp file is shorter than the expected size.
            if (_part.getDownloadSize() == -1 || _bytesDownloaded < _part.getDownloadSize()) {
                /* Call to Downloads Part bytes */
                try {
                    download();
                }
                catch (DistributionException e) {
                    // A 416 response is taken to mean the temp file already holds the whole range,
                    // so it is swallowed and validation proceeds on the existing bytes; any other
                    // distribution failure is logged and rethrown.
                    if (e.getResponseCode() == 416) {
                    }
                    else {
                        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                        payload.message = e.getMessage();
                        _loggingService.createLogBuilder()
                            .setIssueId(_part.getFolio().getId())
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                            .setArticleId(_part.getId())
                            .setClientEventUnderlyingReason(
                                LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(payload)
                            .send();
                        throw e;
                    }
                }
            }
        }
        td = System.currentTimeMillis() - t;

        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Down: %sms", _part.getId(), td);

        t = System.currentTimeMillis();
        try {
            validate();
        }
        catch (NoSuchAlgorithmException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e);
        }
        td = System.currentTimeMillis() - t;
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Val: %sms", _part.getId(), td);

        t = System.currentTimeMillis();
        extract();
        td = System.currentTimeMillis() - t;
        DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Extr: %sms", _part.getId(), td);

        // This recomputes the elapsed time since extraction started, but the value is not used
        // afterwards.
        td = System.currentTimeMillis() - t;

        // All three counters are set to the download size so isFinal() is true and the throttle in
        // updateProgress cannot suppress this last event.
        long end = _part.getDownloadSize();
        Progress progress = new Progress(_part);
        progress._bytesDownloaded = end;
        progress._bytesValidated = end;
        progress._bytesExtracted = end;
        updateProgress(progress);

        // The part is marked installed only after download, validation and extraction all succeed;
        // any exception thrown earlier leaves it uninstalled.
        _part.setInstalled(_key, true);

        // The temp archive is removed only after installation is recorded, so a failure up to this
        // point leaves the file for a resumed attempt.
        deleteTempFiles();
    }


    @Override
    public Progress getProgress() {
        // Lazily builds the progress under the lock so concurrent callers see a single instance
        // seeded from the temp file length.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
                super.getProgress()._content = _part;
            }
            return super.getProgress();
        }
    }

    @Override
    protected void cleanUp() {
        // A FAILED operation keeps its temp file and installed version so the download can resume;
        // every other ending discards both.
        if (!getState().equals(OperationState.FAILED)) {
            _part.setInstalledVersion(_key, -1);
            deleteTempFiles();
        }
    }

    /**
     * Opens a connection to the server for the part, resuming from the bytes already downloaded
     * if the server supports range requests.
     *
     * @throws DistributionException
     * @throws IOException
     */
    private HttpURLConnection establishConnection()
        throws DistributionException, IOException {
        HttpURLConnection connection;
        int responseCode;
        // With no range support from the previous response, the request starts from byte 0 instead
        // of resuming.
        if (!_serverSupportsRange) {
            _bytesDownloaded = 0;
        }
        connection = _distributionService.getConnectionForPartDownload(_part, _bytesDownloaded);
        connection.connect();
        responseCode = connection.getResponseCode();
        /** Download responded with unsuccessful response **/
        if (!HttpUtils.isHttpSuccessful(responseCode)) {
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.requestUrl = connection.getURL().toExternalForm();
            payload.httpStatusCode = Integer.toString(responseCode);
            _loggingService.createLogBuilder()
                .setIssueId(_part.getFolio().getId())
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                .setExternalErrorCode(payload.httpStatusCode)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                .setArticleId(_part.getId())
                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                .setPayload(payload)
                .send();
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                "Failed to download " + _part,
                null,
                connection.getURL(),
                responseCode);
        }
        /** Response included unexpected content type **/
        String contentType = connection.getContentType();
        // The content type must name one of the two archive media types; anything else, such as an
        // error page served with a success code, is rejected before bytes are written.
        if (!contentType.contains("application/vnd.adobe.article+zip")
            && !contentType.contains("application/vnd.adobe.folio+zip")) {
            throw new DistributionException(ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE,
                "Failed to download " + _part
                    + " because contentType was: "
                    + connection.getContentType(),
                null,
                connection.getURL(),
                responseCode);
        }

        // getContentLength returns -1 when the header is absent, and for a ranged response it
        // covers only the remaining bytes, not the whole file.
        _contentLength = connection.getContentLength();
        // Range support is judged from this response's status code. If it is absent, the offset is
        // reset so the caller reopens the temp file for overwrite instead of append.
        _serverSupportsRange = HttpUtils.canSupportRange(responseCode);
        if (!_serverSupportsRange) {
            if (_bytesDownloaded != 0) {
                _bytesDownloaded = 0;
            }
        }
        return connection;
    }

    private void download()
        throws DistributionException, PartDownloadException {
        int read;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            try {
                connection = establishConnection();
                /* OK, let's presume that we want to just stream it */
                inputStream = connection.getInputStream();
            }
            catch (IOException ioe) {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                    "There was a problem establishing a connection to the server for download of " + _part, ioe);
            }

            try {
                // Appends only when resuming from a non-zero offset; a fresh download or a
                // range-less server truncates the temp file.
                if (_bytesDownloaded > 0) {
                    outputStream = _streamFactory.createFileOutputStream(_part.getTempFile(_key), true);
                }
                else {
                    outputStream = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
                }
            }
            catch (IOException ioe) {
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.message = ioe.getMessage();
                _loggingService.createLogBuilder()
                    .setIssueId(_part.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                    .setArticleId(_part.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                    .setPayload(payload)
                    .send();
                throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "There was a problem opening the temp file for download of " + _part, ioe);
            }

            // 10 KiB chunks. Each chunk is written and counted before the interruption check, so a
            // pause never loses bytes already read.
            byte[] readBuffer = new byte[10240];
            /* Main loop that controls downloading from file server and writing to local disk */
            while (true) {

                try {
                    read = inputStream.read(readBuffer);
                }
                catch (IOException ioe) {
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.message = ioe.getMessage();
                    _loggingService.createLogBuilder()
                        .setIssueId(_part.getFolio().getId())
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                        .setClientEventErrorType(
                            LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                        .setArticleId(_part.getId())
                        .setClientEventUnderlyingReason(
                            LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                        .setPayload(payload)
                        .send();
                    throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                        "Failed during download of " + _part, ioe);
                }

                // At end of stream the download bar is forced to the total, unless the operation
                // is being cancelled or suspended.
                if (read == -1) {
                    /* We made it to eof, completely downloaded the file */
                    if (getProgress() != null && getProgress()._bytesDownloaded < getProgress()._totalBytes
                        && !isCancelled() && !isSuspended()) {
                        updateProgress(getProgress().update(getProgress()._totalBytes, null, null));
                    }
                    break;
                }

                try {
                    outputStream.write(readBuffer, 0, read);
                }
                catch (IOException ioe) {
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.message = ioe.getMessage();
                    _loggingService.createLogBuilder()
                        .setIssueId(_part.getFolio().getId())
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                        .setClientEventErrorType(
                            LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
                        .setArticleId(_part.getId())
                        .setClientEventUnderlyingReason(
                            LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                        .setPayload(payload)
                        .send();
                    throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                        "Failed during writing of downloaded content from " + _part, ioe);
                }

                _bytesDownloaded += read;

                updateProgress((getProgress() != null ? getProgress() : new Progress(_part))
                    .update(_bytesDownloaded, null, null));

                // Interruption is checked under this object's monitor so pause, cancel or suspend
                // cannot change between the check and the branch taken.
                synchronized (this) {
                    /* If we were paused, cancelled or suspended, stop reading */
                    if (wasInterrupted()) {
                        try {
                            inputStream.close();
                            connection.disconnect();

                            // Without range support a resumed connection restarts at byte 0, so
                            // the temp file is reopened for truncation to avoid appending a
                            // duplicate prefix.
                            if (!_serverSupportsRange) {
                                outputStream.close();
                                outputStream = _streamFactory.createFileOutputStream(_part.getTempFile(_key), false);
                            }
                        }
                        catch (IOException ioe) {
                            /* Streams may already be closed */
                        }
                        /* Special behaviour if broke while paused */
                        if (isPaused()) {
                            try {
                                // Blocks until resumed. On an interrupt, the cancel or suspend
                                // state that caused it decides which exception leaves the loop.
                                waitForResume();
                                // Reconnects from the current _bytesDownloaded;
                                // establishConnection resets it to 0 if the server no longer
                                // honours ranges.
                                connection = establishConnection();
                                inputStream = connection.getInputStream();
                            }
                            catch (InterruptedException ie) {
                                /**
                                 * Resume or Cancel called in another thread, such that "interupt" is no longer in a locked |
                                 * state
                                 */
                                if (isCancelled()) {
                                    // cleanUp runs before the throw so the temp file is removed
                                    // and the installed version cleared for a cancelled download.
                                    cleanUp();
                                    throw new CancellationException();
                                }
                                else {
                                    throw new SuspensionException();
                                }
                            }
                            catch (IOException ioe) {
                                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                                    "There was a problem establishing a connection to the server for download of "
                                        + _part, ioe);
                            }
                        }
                        else {
                            if (isCancelled()) {
                                cleanUp();
                                throw new CancellationException();
                            }
                            else {
                                throw new SuspensionException();
                            }
                        }
                    }
                }
            }
        }
        finally {
            // Reached on completion, on error and on a cancel or suspend throw; each handle is
            // closed independently so one failure does not leak the others.
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    /**
                     * This can be safely ignored, since it means that we were unable to close the file -
                     * either it's already closed or never opened
                     */
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    /**
                     * This is safe to ignore, since it either means that the Input Stream is already
                     * closed or was never opened.
                     */
                }
            }

            /* Clean up here, since we only get here on completion, pause or exit. */
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hashes the whole temp file with MD5 in 10 KiB chunks, checking for interruption after each
     * chunk.
     */
    private void validate()
        throws NoSuchAlgorithmException, PartDownloadException, InterruptedException {
        /**
         * Validation will walk through the downloaded part and compute the md5 sum for the temp file
         * and check that it matches the md5 sum of the part.
         */
        MessageDigest digester = _streamFactory.getMD5Digest();
        InputStream inputStream = null;
        try {
            File temp = _part.getTempFile(_key);
            inputStream = _streamFactory.createFileInputStream(temp);

            byte[] buffer = new byte[10240];
            int bytesRead;
            do {
                bytesRead = inputStream.read(buffer);
                if (bytesRead > 0) {
                    digester.update(buffer, 0, bytesRead);
                    checkForInterruption();
                }
            }
            while (bytesRead != -1);
        }
        catch (IOException ioe) {
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.message = ioe.getMessage();
            _loggingService.createLogBuilder()
                .setIssueId(_part.getFolio().getId())
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.VALIDATE)
                .setArticleId(_part.getId())
                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                .setPayload(payload)
                .send();
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                "There was a problem accessing the local temp file for " + _part, ioe);
        }
        finally {
            // Runs even on failure, so the validation bar is always pushed to the total before the
            // exception propagates.
            if (getProgress()._bytesValidated < getProgress()._totalBytes) {
                updateProgress(getProgress().update(null, getProgress()._totalBytes, null));
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ignored) {}
            }
        }

        byte[] bytes = digester.digest();
        digester.reset();

        // Each byte becomes two lowercase hex digits; a 16-byte MD5 gives a 32-character string to
        // compare with the part's MD5.
        StringBuilder hexValueBuffer = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(hexValueBuffer);
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        String digest = hexValueBuffer.toString();
        formatter.close();

        /* MD5 mismatch! We need to redownload */
        if (!_part.getFolio().isStage() && !digest.equals(_part.getMd5())) {
            _loggingService.createLogBuilder()
                .setIssueId(_part.getFolio().getId())
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.VALIDATE)
                .setArticleId(_part.getId())
                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5_MISMATCH)
                .send();
            try {
                _part.getTempFile(_key).delete();
            }
            catch (IOException e) {
            }
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "MD5 check failed for " + _part.getId());
        }
    }

    private void extract()
        throws PartDownloadException, InterruptedException {
        File local = null;
        ZipInputStream folioFiles = null;
        StreamFactory.MonitoredInputStream download = null;
        OutputStream destination = null;
        try {
            download = _streamFactory.createMonitoredFileInputStream(
                _part.getTempFile(_key),
                10240);

            folioFiles = _streamFactory.createZipInputStream(download);

            byte[] unzipBuffer = new byte[10240];
            int bytesRead;
            ZipEntry artFile;
            // Canonical root used to confine entries; the trailing separator stops a sibling such
            // as "root2" from matching the prefix "root".
            String rootPath = _part.getRoot().getCanonicalPath();
            String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            /**
             * For all files in the enclosing Folio/Part, we need to unpack
             * them to their new directory.
             */
            for (; (artFile = folioFiles.getNextEntry()) != null; ) {
                String name = artFile.getName();
                boolean isFolio = name.equalsIgnoreCase("Folio.xml");

                checkForInterruption();
                local = _fileUtils.createFile(_part.getRoot().getAbsolutePath() + File.separator + name);
                String localPath = local.getCanonicalPath();
                // Rejects entries whose canonical path escapes the part root, for example one
                // named "../x"; the ZipException is reported as an extraction failure.
                if (!localPath.equals(rootPath) && !localPath.startsWith(rootPrefix)) {
                    throw new ZipException("Archive entry is outside of the part root: " + name);
                }
                /* We have a directory! */
                if (artFile.isDirectory()) {
                    if (!local.exists()) {
                        local.mkdirs();
                    }
                }
                /* Otherwise, we have a file! */
                else {
                    /* Make sure all intermediate subdirectories exist */
                    local.getParentFile().mkdirs();
                    // Any existing file is deleted first so the entry fully replaces it rather
                    // than being written over older contents.
                    local.delete();
                    try {
                        destination = _streamFactory.createFileOutputStream(local, false, 10240);
                    }
                    catch (IOException fnfe) {
                        _loggingService.createLogBuilder()
                            .setIssueId(_part.getFolio().getId())
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
                            .setArticleId(_part.getId())
                            .setClientEventUnderlyingReason(
                                LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                            .send();
                        throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                            "Problem writing " + _part + " to SD storage location.",
                            fnfe);
                    }

                    checkForInterruption();
                    while ((bytesRead = folioFiles.read(unzipBuffer)) != -1) {
                        try {
                            destination.write(unzipBuffer, 0, bytesRead);
                        }
                        catch (IOException ioe) {
                            /**
                             * There was a problem writing to the download location, likely due to failure
                             * to write to SD card.
                             */
                            _loggingService.createLogBuilder()
                                .setIssueId(_part.getFolio().getId())
                                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                                .setClientEventErrorType(
                                    LoggingService.ClientEventErrorType.EXTRACTION)
                                .setArticleId(_part.getId())
                                .setClientEventUnderlyingReason(
                                    LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR)
                                .send();
                            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                "There was a problem writing " + _part + " to SD storage.", ioe);
                        }
                        checkForInterruption();
                    }

                    /* Handle case where part IS folio.xml: close it right away */
                    if (isFolio) {
                        try {
                            destination.close();
                            destination = null;
                        }
                        catch (IOException ioe) {
                            /* Ignore this, Folio.xml already closed */
                        }
                    }
                    // Other entries are closed here so each extracted file is flushed before the
                    // next entry is read.
                    if (destination != null) {
                        destination.close();
                    }
                }

                folioFiles.closeEntry();
            }

            folioFiles.close();
            folioFiles = null;
            download.close();
            download = null;
        }
        catch (ZipException ze) {
            _loggingService.createLogBuilder()
                .setIssueId(_part.getFolio().getId())
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
                .setArticleId(_part.getId())
                .setClientEventUnderlyingReason(
                    LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED)
                .send();
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                "There was a problem extracting " + _part, ze);
        }
        catch (IOException ioe) {
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.message = ioe.getMessage();
            _loggingService.createLogBuilder()
                .setIssueId(_part.getFolio().getId())
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.EXTRACTION)
                .setArticleId(_part.getId())
                .setClientEventUnderlyingReason(
                    LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED)
                .send();
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                "There was a problem extracting " + _part, ioe);
        }
        finally {
            if (folioFiles != null) {
                try {
                    folioFiles.close();
                }
                catch (IOException e) {}
            }
            if (destination != null) {
                try {
                    destination.close();
                }
                catch (IOException e) {}
            }
            if (download != null) {
                try {
                    download.close();
                }
                catch (IOException e) {}
            }

            // Like validation, extraction always finishes by reporting the full total, which makes
            // isFinal() true.
            if (getProgress()._bytesExtracted < getProgress()._totalBytes) {
                updateProgress(getProgress().update(null, null, getProgress()._totalBytes));
            }
        }
    }

    private void deleteTempFiles() {
        try {
            _part.getTempFile(_key).delete();
        }
        catch (IOException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e);
        }
    }

    /**
     * Seeds progress from the temp file length so a resumed operation reports bytes already on
     * disk. If the temp file cannot be resolved, no progress is set and the _content assignment in
     * getProgress will fail on null.
     */
    private void resetProgress() {
        File temp = null;
        try {
            temp = _part.getTempFile(_key);
        }
        catch (IOException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "There was a problem reading the temp progress file for this foliodownload: [%s]", this, e);
        }
        if (temp != null) {
            Progress progress = new Progress(_part);
            progress._bytesDownloaded = temp.length();
            progress._bytesValidated = 0;
            progress._bytesExtracted = 0;
            setProgress(progress);
        }
    }

    /* ********************************************** Inner Classes ************************************************** */

    /**
     * This class is publicly available for use by check track progress of PartDownload operations
     */
    public static class Progress {
        /* These members indicate the overall progress of the operation - Do not modify in client code */
        protected long _bytesDownloaded = 0;
        protected long _bytesValidated = 0;
        protected long _bytesExtracted = 0;
        protected long _totalBytes;

        protected Content<?> _content;

        public Progress(Content<?> content) {
            _totalBytes = content.getDownloadSize();
            _content = content;
        }

        protected Progress(long totalBytes, Content<?> content) {
            _totalBytes = totalBytes;
            _content = content;
        }

        public Content<?> getContent() {
            return _content;
        }

        /**
         * @return Size in bytes of the entire package crossing the wire (not including decompressed, etc.)
         */
        public long getTotalBytes() {
            return _totalBytes;
        }

        /**
         * @return How many bytes have been downloaded so far
         */
        public long getBytesDownloaded() {
            return _bytesDownloaded;
        }

        /**
         * @return How many bytes have been validated (deep-read and MD5 summed)
         */
        public long getBytesValidated() {
            return _bytesValidated;
        }

        /**
         * @return How many bytes have been unpacked to their final on-disk destinations
         */
        public long getBytesExtracted() {
            return _bytesExtracted;
        }

        /**
         * Completion is measured by extraction alone; a total of 0 with nothing extracted already
         * counts as final.
         */
        public boolean isFinal() {
            return _totalBytes == _bytesExtracted;
        }

        /**
         * Convenience method to update selected fields and return the modified object
         *
         * @param downloadedBytes Number of bytes downloaded so far. Pass null to indicate the value has not changed.
         * @param validatedBytes  Number of bytes downloaded and validated so far. Pass null to indicate the value has not changed.
         * @param extractedBytes  Number of bytes download, validated, and installed so far. Pass null to indicate the value has not changed.
         *
         * @return This instance with updated values where appropriate (used for making last progress update event)
         */
        public Progress update(Long downloadedBytes, Long validatedBytes, Long extractedBytes) {
            // A null argument leaves that counter unchanged, so each phase can advance its own
            // counter alone.
            _bytesDownloaded = downloadedBytes != null ? downloadedBytes : _bytesDownloaded;
            _bytesValidated = validatedBytes != null ? validatedBytes : _bytesValidated;
            _bytesExtracted = extractedBytes != null ? extractedBytes : _bytesExtracted;
            return this;
        }

        @Override
        public Progress clone() {
            // The copy takes its total from the content's current download size, not from this
            // instance's _totalBytes.
            Progress progress = new Progress(_content);
            progress._bytesDownloaded = _bytesDownloaded;
            progress._bytesValidated = _bytesValidated;
            progress._bytesExtracted = _bytesExtracted;
            return progress;
        }
    }
}
