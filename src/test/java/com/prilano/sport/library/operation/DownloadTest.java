/*
 * Exercises folio operations against the local test server, each created by OperationFactory and
 * run on the BackgroundExecutor. openLibrary must run first: it starts the server, opens
 * LibraryActivity and waits until sample1 is known with no operation in progress. download hooks
 * the operation's progress signal so a test can act exactly once, as sections begin downloading.
 * finish waits on both the operation and OperationManager before the final state is read.
 */
package com.prilano.sport.library.operation;

import static com.prilano.sport.FreshApp.await;
import static com.prilano.sport.FreshApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.prilano.sport.FreshApp;
import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.TestServer;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.exceptions.SectionDownloadException;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Download, pause/resume, cancel, archive and update of a free folio; the client event on a bad md5. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    @Rule
    public final FreshApp app = new FreshApp();

    private LibraryModel _library;
    private LocalServer _server;
    /** Held here: signals keep their handlers weakly. */
    private Signal.Handler<Operation<FolioDownloadProgress>> _handler;

    @Test
    public void downloadPauseResumeArchiveAndDownloadAgain() throws Exception {
        Folio folio = openLibrary(null);
        // A one-element array lets the handler, running on the download's thread, hand the
        // notification back to the test.
        final Notification[] downloading = new Notification[1];
        FolioDownload download = download(folio, d -> {
            downloading[0] = notification();
            d.pause();
        });
        // The pause takes effect asynchronously, so the test waits for it before checking that
        // nothing was installed and the notification is gone.
        await(download::isPaused);
        assertEquals(text(R.string.notification_downloading), text(downloading[0]));
        assertFalse(folio.isInstalled());
        assertNull(notification());

        download.resume();
        // finish returns true only for COMPLETED; the total and downloaded byte counts must then
        // be equal and non-zero.
        assertTrue(finish(download));
        assertInstalled(folio);
        FolioDownloadProgress progress = download.getProgress();
        assertTrue(progress.getTotalBytes() > 0);
        assertEquals(progress.getTotalBytes(), progress.getBytesDownloaded());
        Notification done = notification();
        assertEquals(text(R.string.notification_open), text(done));
        // The finished notification's content intent opens FolioActivity on this folio's id.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("sample1", open.getStringExtra("folioId"));

        // The root is read before archiving, since the archive removes that directory.
        File root = folio.getRoot();
        assertTrue(run(get(OperationFactory.class).createFolioArchive(folio)));
        assertFalse(folio.isInstalled() || folio.isViewable());
        assertFalse(root.exists());
        assertNull(notification());

        // The archived folio has no parts left until the manifest brings them again.
        assertTrue(finish(download(folio, d -> { })));
        assertInstalled(folio);
    }

    @Test
    public void cancelResetsTheFolio() throws Exception {
        Folio folio = openLibrary(null);
        // Cancel is called the moment sections start downloading. The operation then ends
        // CANCELLED, and the folio is downloadable again with no files on disk.
        FolioDownload download = download(folio, d -> d.cancel());
        assertFalse(finish(download));
        assertEquals(OperationState.CANCELLED, download.getState());
        assertFalse(folio.isInstalled() || folio.isViewable());
        assertFalse(folio.getRoot().exists());
        assertTrue(folio.canDownload());
    }

    @Test
    public void updateAfterServerContentChanges() throws Exception {
        File content = copyContent();
        Folio folio = openLibrary(content);
        assertTrue(finish(download(folio, d -> { })));
        assertEquals(1, folio.getInstalledVersion());

        // Changes one article and bumps the folio's version to 2; both files are stamped ahead so
        // the server serves the new content.
        edit(new File(content, "sample1/html/index.html"), "<p>Final score 3-2</p>");
        File properties = new File(content, "sample1/folio.properties");
        Files.write(properties.toPath(), read(properties).replace("version=1", "version=2").getBytes("UTF-8"));
        properties.setLastModified(System.currentTimeMillis() + 5000);
        // The library update only records the new server version; canUpdate then turns true, and
        // the folio update that follows installs version 2.
        assertTrue(finish(_library.update()));
        assertEquals(2, folio.getCurrentServerVersion());
        assertTrue(folio.canUpdate());

        assertTrue(run(get(OperationFactory.class).createFolioUpdate(folio)));
        assertEquals(2, folio.getInstalledVersion());
        // The new text must appear in the installed html article, showing that the changed section
        // was fetched.
        assertTrue(read(new File(article(folio, "html").getRoot(), "index.html")).contains("Final score 3-2"));
    }

    @Test
    public void badMd5ReachesTheLoggingServerAndResumeRecovers() throws Exception {
        final File content = copyContent();
        Folio folio = openLibrary(content);
        // The served archive changes after the manifest gave its md5.
        FolioDownload download = download(folio, d -> edit(new File(content, "sample1/html/index.html"), "<p>changed</p>"));
        assertFalse(finish(download));
        assertTrue(download.getThrowable() instanceof SectionDownloadException);
        assertFalse(folio.isInstalled() || article(folio, "html").isInstalled());
        // Client events reach the server asynchronously, so the test waits for one naming
        // MD5Mismatch before checking its code, issue and article.
        await(() -> _server.clientEvents().stream().anyMatch(e -> e.contains("MD5Mismatch")));
        String event = _server.clientEvents().stream().filter(e -> e.contains("MD5Mismatch")).findFirst().get();
        assertTrue(event, event.contains("code=ViewerArticleError") && event.contains("issueId=sample1")
                && event.contains("articleId=html"));

        // Resumed, the download takes the new md5 from the manifest and fetches the failed part again.
        assertTrue(download.resume());
        assertTrue(finish(download));
        assertInstalled(folio);
        assertTrue(read(new File(article(folio, "html").getRoot(), "index.html")).contains("changed"));
    }

    // ---- helpers ----

    /** Starts the server over content (or the samples), opens the library and waits for sample1. */
    private Folio openLibrary(File content) throws Exception {
        // null content serves the shared samples; a copied folder lets a test edit what the server
        // serves.
        _server = content == null ? TestServer.start() : TestServer.start(content);
        Robolectric.buildActivity(LibraryActivity.class).setup();
        _library = get(LibraryModel.class);
        // Waits until sample1 appears and no operation is changing the library's state, so a new
        // operation never starts while the first update is still running.
        await(() -> _library.getFolios().get("sample1") != null && _library.getCurrentStateChangingOperation() == null);
        return _library.getFolios().get("sample1");
    }

    /** Starts a download from OperationFactory; action runs once, on its thread, when its sections are about to download. */
    private FolioDownload download(Folio folio, final Consumer<FolioDownload> action) throws Exception {
        final FolioDownload download = get(OperationFactory.class).createFolioDownload(folio);
        // The handler may be dispatched many times while DOWNLOADING; _done makes action run on
        // the first dispatch only.
        _handler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            boolean _done;
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                if (!_done && operation.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING) {
                    _done = true;
                    action.accept(download);
                }
            }
        };
        // Added before start, so no progress dispatch is missed.
        download.getProgressSignal().add(_handler);
        download.start(get(BackgroundExecutor.class));
        return download;
    }

    private static boolean run(Operation<?> operation) throws Exception {
        operation.start(get(BackgroundExecutor.class));
        return finish(operation);
    }

    /** Waits until the operation ends and, unless it failed (and may resume), has left its owner; whether it completed. */
    private static boolean finish(Operation<?> operation) throws Exception {
        // A FAILED operation is accepted while still registered, since a failed download can be
        // resumed; any other end must also leave OperationManager's current operations. CANCELLED
        // and FAILED both return false.
        await(() -> operation.isDone() && (operation.getState() == OperationState.FAILED
                || !get(OperationManager.class).getCurrentOperations().containsKey(operation.getId())));
        return operation.getState() == OperationState.COMPLETED;
    }

    private static void assertInstalled(Folio folio) throws Exception {
        assertTrue(folio.isInstalled() && folio.isViewable());
        // sample1 has three articles, and each must be installed and hold its Folio.xml.
        assertEquals(3, folio.getArticles().size());
        for (Article article : folio.getArticles()) {
            assertTrue(article.getId(), article.isInstalled() && new File(article.getRoot(), "Folio.xml").isFile());
        }
    }

    private static Article article(Folio folio, String id) {
        for (Article article : folio.getArticles()) {
            if (article.getId().equals(id)) {
                return article;
            }
        }
        // An unknown id fails the test instead of returning null.
        throw new AssertionError("no article " + id);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) MainApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification id 0; the tests expect null while paused or after archiving, when
        // none is showing.
        return shadowOf(manager).getNotification(0);
    }

    private static String text(int id) {
        return MainApplication.getAppContext().getString(id);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private File copyContent() throws Exception {
        // Copies the stub content into a temporary folder, so edits never reach the shared stubs.
        File content = _temp.newFolder("content");
        FreshApp.copy(new File("stubs/server/content"), content);
        return content;
    }

    /** Appends text to a content file, stamped later than the rest so the server sees the change. */
    private static void edit(File file, String text) {
        try {
            // Appends, so the rest of the file stays as it was served before.
            Files.write(file.toPath(), text.getBytes("UTF-8"), StandardOpenOption.APPEND);
            file.setLastModified(System.currentTimeMillis() + 5000);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String read(File file) throws Exception {
        // Decodes the whole file as UTF-8, the encoding edit writes.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
