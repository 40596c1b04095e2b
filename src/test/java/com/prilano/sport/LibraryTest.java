/*
 * Runs the library screen and its models against the local test server under Robolectric. Each
 * test drives its work to completion by polling with await. Tests that change server content first
 * copy the stub content into a temporary folder and restart the server over that copy, so their
 * edits never reach stubs/server/content. The helpers start the library update, run operations and
 * submit preview requests. They then read the results back from views, models and the preview
 * table in the database.
 */
package com.prilano.sport;

import static com.prilano.sport.FreshApp.await;
import static com.prilano.sport.FreshApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.library.CoverView;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.model.LibraryViewModel;
import com.prilano.sport.library.operation.GetFolioInfo;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.library.operation.OperationState;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.library.preview.FolioPreviewRecord;
import com.prilano.sport.library.preview.PreviewDescriptor;
import com.prilano.sport.library.preview.PreviewLoadPriority;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.persistence.ApplicationOpenHelper;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The library screen after the update, preview loading and the folio info lookup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /**
     * The folder is created fresh for each test and deleted after it. copyContent and the
     * second-origin test put their server content inside it.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    @Rule
    public final FreshApp app = new FreshApp();

    @Test
    public void libraryScreenListsSampleFoliosWithPreviews() throws Exception {
        // This test changes nothing on the server, so it serves the unmodified stub content
        // without making a copy.
        TestServer.start();
        // The activity is built and set up in full, and its decor view is the root that the cover
        // search walks.
        View root = Robolectric.buildActivity(LibraryActivity.class).setup().get().getWindow().getDecorView();
        final List<CoverView> covers = new ArrayList<CoverView>();
        // The condition is re-run until it holds. The list is cleared on every pass, so after the
        // wait it holds only the covers that were visible on the last poll, and the assertions
        // below read those.
        await(() -> {
            covers.clear();
            for (CoverView cover : FreshApp.views(root, CoverView.class)) {
                if (cover.getVisibility() == View.VISIBLE) {
                    covers.add(cover);
                }
            }
            // Previews arrive after the covers appear, so the wait needs both exactly two visible
            // covers and a bitmap drawable on each of them.
            return covers.size() == 2 && preview(covers.get(0)) != null && preview(covers.get(1)) != null;
        });

        // Newest first: the priced June issue, then the free May issue, each with its own cover art.
        assertEquals(Arrays.asList("Sample Issue 2", "$1.99", "Sample Issue 1", "Free"), Arrays.asList(
                text(covers.get(0), R.id.cover_folio_number), text(covers.get(0), R.id.cover_button),
                text(covers.get(1), R.id.cover_folio_number), text(covers.get(1), R.id.cover_button)));
        // Each preview bitmap must be exactly as wide as its cover view.
        for (CoverView cover : covers) {
            assertEquals("Prilano Sport", text(cover, R.id.cover_title));
            assertEquals(cover.getWidth(), preview(cover).getWidth());
        }
        // The centre-pixel colour tells the two cover arts apart: the blue sample1 art must be on
        // the second cover, not the first.
        assertFalse(isBlue(preview(covers.get(0))));
        assertTrue(isBlue(preview(covers.get(1))));
    }

    @Test
    public void firstUpdateAsksTheOriginThatTheConfigurationNames() throws Exception {
        // The built-in origin holds both folios; the configuration answer names a second server holding sample1 alone.
        File other = new File(_temp.getRoot(), "other/content");
        // Only sample1 is copied, so the second server can answer for sample1 alone. A library
        // that listed sample2 would show that the built-in origin had been asked instead.
        FreshApp.copy(new File("stubs/server/content/sample1"), new File(other, "sample1"));
        // One port above the configured one keeps this server clear of the port that TestServer
        // binds.
        LocalServer second = LocalServer.start(TestServer.port() + 1, other);
        try {
            TestServer.start(copyContent()).nameOrigin("http://127.0.0.1:" + (TestServer.port() + 1));
            Robolectric.buildActivity(LibraryActivity.class).setup();
            LibraryModel library = get(LibraryModel.class);
            // Waiting for the state-changing operation to clear, and not only for folios to
            // appear, makes the folio list final before it is compared.
            await(() -> !library.getFolios().isEmpty() && library.getCurrentStateChangingOperation() == null);
            assertEquals(Arrays.asList("sample1"), new ArrayList<String>(library.getFolios().keySet()));
        } finally {
            // Stopping the second server in finally frees its port even when an assertion fails.
            second.stop();
        }
    }

    @Test
    public void previewsLoadThroughProviderAndDiskCache() throws Exception {
        // A copy is needed because this test rewrites folio.properties and deletes a folio folder.
        File content = copyContent();
        Folio folio = updatedLibrary().getFolios().get("sample1");
        FolioPreviewProvider provider = get(FolioPreviewProvider.class);
        // The provider prefetches portrait previews, caches them at width 150, and writes only
        // sample1 to disk. The descriptor asks for that same width, so its loads qualify for the
        // disk cache.
        provider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        provider.setPortraitWidthToCache(150);
        provider.setFoliosToCacheOnDisk(new ArrayList<Folio>(Arrays.asList(folio)));
        PreviewDescriptor descriptor = new PreviewDescriptor(folio, Orientation.PORTRAIT, 150);

        // This first load comes from the server. Its height must match the one the descriptor
        // derives from the folio and the width 150.
        Bitmap remote = load(provider, descriptor);
        assertEquals(150, remote.getWidth());
        assertEquals(descriptor.dimensions.height, remote.getHeight());
        assertTrue(isBlue(remote));
        // The disk write happens after the load returns, so the test polls for a version 1 record
        // before it changes the server.
        waitForDiskRecord(1);

        // A new preview version on the server makes the stored preview stale.
        File properties = new File(content, "sample1/folio.properties");
        // The version goes from 1 to 2, and sample1's raster is overwritten with sample2's red
        // art, so the new version shows by colour alone.
        Files.write(properties.toPath(), new String(Files.readAllBytes(properties.toPath()), "UTF-8")
                .replace("version=1", "version=2").getBytes("UTF-8"));
        Files.copy(new File(content, "sample2/story/p1.png").toPath(), new File(content, "sample1/raster/p1.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Pushing the time a minute ahead makes the rewritten file's modification time differ from
        // the one the earlier update saw.
        assertTrue(properties.setLastModified(System.currentTimeMillis() + 60000));
        updatedLibrary();
        // The Folio fetched before this update now reports version 2, so the update changes the
        // existing object in place.
        assertEquals(2, folio.getPortraitPreviewVersion());
        assertFalse(isBlue(load(provider, descriptor)));
        waitForDiskRecord(2);

        // With the folio gone from the server, only the disk cache can answer.
        deleteTree(new File(content, "sample1"));
        // Dropping the memory cache forces the next load to go to disk or to the server. With the
        // folder deleted, only the version 2 disk record at width 150 can supply it.
        provider.stopCachingAndClearMemoryCache();
        Bitmap cached = load(provider, descriptor);
        assertEquals(150, cached.getWidth());
        assertFalse(isBlue(cached));
        // A size never cached misses the disk, and the server's 404 ends the request with no preview.
        assertNull(load(provider, new PreviewDescriptor(folio, Orientation.PORTRAIT, 90)));
    }

    @Test
    public void folioInfoLookupByProductId() throws Exception {
        // A copy is needed because this test later deletes sample2 from the server.
        File content = copyContent();
        LibraryModel library = updatedLibrary();
        OperationFactory operations = get(OperationFactory.class);

        // Operations are created unstarted; run starts each one on the background executor and
        // waits until it is done.
        GetFolioInfo info = run(operations.createGetFolioInfo(null, "com.prilano.sport.sample2", library));
        assertEquals(OperationState.COMPLETED, info.getState());
        // assertSame shows the lookup hands back the library's own Folio instance, not a new one.
        assertSame(library.getFolios().get("sample2"), info.getFolio());
        assertEquals("$1.99", info.getFolio().getPrice());
        assertFalse(info.getFolio().isFree());

        // A product the server does not know fails the lookup and adds nothing.
        GetFolioInfo unknown = run(operations.createGetFolioInfo(null, "com.prilano.sport.none", library));
        assertEquals(OperationState.FAILED, unknown.getState());
        // After the failed lookup the library still holds just its two folios.
        assertEquals(2, library.getFolios().size());

        // A stored folio the server no longer has is dropped from the library.
        deleteTree(new File(content, "sample2"));
        // When the server no longer has the product, the lookup still completes, and it removes
        // the stored folio from the library.
        GetFolioInfo removed = run(operations.createGetFolioInfo(null, "com.prilano.sport.sample2", library));
        assertEquals(OperationState.COMPLETED, removed.getState());
        assertNull(library.getFolios().get("sample2"));
        // Only the missing folio is dropped; sample1 stays.
        assertNotNull(library.getFolios().get("sample1"));
    }

    @Test
    public void displayedFoliosFollowFilterAndPriceRules() throws Exception {
        // A copy is needed because this test rewrites sample2's folio.properties.
        File content = copyContent();
        updatedLibrary();
        LibraryViewModel viewModel = get(LibraryViewModel.class);
        // The filter matches without regard to case. "issue 1" hits "Sample Issue 1", and
        // "SPORT.SAMPLE2" hits the product id com.prilano.sport.sample2. An empty constraint keeps
        // every folio, newest first.
        assertEquals(Arrays.asList("sample1"), displayed(viewModel, "issue 1"));
        assertEquals(Arrays.asList("sample2"), displayed(viewModel, "SPORT.SAMPLE2"));
        assertEquals(Arrays.asList("sample2", "sample1"), displayed(viewModel, ""));

        // A priced folio the store gives no price, with no entitlement, is not offered.
        File properties = new File(content, "sample2/folio.properties");
        // Emptying the price line leaves a priced folio with no price.
        Files.write(properties.toPath(), new String(Files.readAllBytes(properties.toPath()), "UTF-8")
                .replace("price=$1.99", "price=").getBytes("UTF-8"));
        assertTrue(properties.setLastModified(System.currentTimeMillis() + 60000));
        updatedLibrary();
        // A null constraint filters nothing, so sample2's absence here comes only from the price
        // rule.
        assertEquals(Arrays.asList("sample1"), displayed(viewModel, null));
    }

    // ---- helpers ----

    private static List<String> displayed(LibraryViewModel viewModel, String constraint) {
        // The order matters: getDisplayableFolios returns the list from the last
        // updateDisplayableFolios call, so the constraint must be set before the update.
        viewModel.setFilterConstraint(constraint);
        viewModel.updateDisplayableFolios();
        List<String> ids = new ArrayList<String>();
        for (Folio folio : viewModel.getDisplayableFolios()) {
            ids.add(folio.getId());
        }
        return ids;
    }

    private static void waitForDiskRecord(int version) throws Exception {
        // A record matches only when both its folioId and its version columns equal these values.
        // ORMLite's queryForFieldValues requires every map entry to match.
        Map<String, Object> key = new HashMap<String, Object>();
        key.put("folioId", "sample1");
        key.put("version", version);
        ApplicationOpenHelper helper = get(ApplicationOpenHelper.class);
        await(() -> {
            try {
                return !helper.getDao(FolioPreviewRecord.class).queryForFieldValues(key).isEmpty();
            } catch (java.sql.SQLException e) {
                // A failed query counts as "not yet", so await keeps polling rather than stopping.
                return false;
            }
        });
    }

    /** sample1's art is blue, sample2's red. */
    private static boolean isBlue(Bitmap bitmap) {
        // Only the centre pixel is read, and the blue channel is compared with the red one.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.blue(pixel) > Color.red(pixel);
    }

    private File copyContent() throws Exception {
        File content = new File(_temp.getRoot(), "content");
        // TestServer.start restarts the server because the content folder now differs from the one
        // it was serving.
        FreshApp.copy(new File("stubs/server/content"), content);
        TestServer.start(content);
        return content;
    }

    private static void deleteTree(File file) {
        // Children are deleted before their parent because File.delete fails on a directory that
        // is not empty. listFiles gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // A delete that fails, fails the test instead of leaving stale content behind.
        assertTrue(file.delete());
    }

    private static LibraryModel updatedLibrary() throws Exception {
        LibraryModel library = get(LibraryModel.class);
        // update hands back its operation. Waiting for it and asserting COMPLETED keeps later
        // assertions from running against a failed update.
        Operation<?> update = library.update();
        await(update::isDone);
        assertEquals(OperationState.COMPLETED, update.getState());
        return library;
    }

    private static <O extends Operation<?>> O run(O operation) throws Exception {
        // The same operation is returned, so callers can read its state and results after it is
        // done.
        operation.start(get(BackgroundExecutor.class));
        await(operation::isDone);
        return operation;
    }

    /** Like CoverView, takes its own reference while the request completes; the provider drops its own after. */
    private static Bitmap load(FolioPreviewProvider provider, PreviewDescriptor descriptor) throws Exception {
        // The priority uses the IN_VIEW load reason, as for a cover on screen.
        FolioPreviewProvider.RequestFuture request = provider.getPreviewFuture(descriptor,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).getNext());
        AtomicReference<RefCountedBitmap> result = new AtomicReference<RefCountedBitmap>();
        CountDownLatch finished = new CountDownLatch(1);
        // The handler retains the bitmap inside the done callback, before the provider releases
        // its own reference. A null result means the request ended with no preview, as with the
        // 404 case.
        Signal.Handler<FolioPreviewProvider.RequestFuture> handler = done -> {
            try {
                RefCountedBitmap bitmap = done.get();
                if (bitmap != null) {
                    bitmap.retain();
                    result.set(bitmap);
                }
            } catch (Exception e) {
                // Failures become AssertionError, and finally still counts the latch down, so the
                // wait below never hangs.
                throw new AssertionError(e);
            } finally {
                finished.countDown();
            }
        };
        request.getDoneSignal().add(handler);
        provider.submit(request);
        await(() -> finished.getCount() == 0);
        // The handler is removed once the request is done, so the signal no longer holds it.
        request.getDoneSignal().remove(handler);
        return result.get() == null ? null : result.get().getBitmap();
    }

    private static Bitmap preview(CoverView cover) {
        Drawable drawable = ((ImageView) cover.findViewById(R.id.cover_preview)).getDrawable();
        // A missing drawable, or one that is not a BitmapDrawable, counts as no preview yet. The
        // polling in the screen test relies on that.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static String text(View cover, int id) {
        return ((TextView) cover.findViewById(id)).getText().toString();
    }
}
