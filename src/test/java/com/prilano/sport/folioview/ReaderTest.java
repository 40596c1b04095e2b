/*
 * Drives the reader end to end under Robolectric: a folio downloaded from the test server, one
 * sideloaded and opened from the launcher-listed file browser, a relative navto link with a page
 * fragment, and a PDF page whose manifest lacks a thumbnail. The tests wait with FreshApp.await on
 * conditions that background loading makes true, then run pending main-thread work with idle
 * before reading views or positions. tap and swipe send synthetic touches through FreshApp.touch
 * at points computed from laid-out views, with centre correcting for scaled parents. Progress is
 * read from the folio's scroll positions, where the folio's focus index names the article and each
 * article's own index names its page.
 */
package com.prilano.sport.folioview;

import static com.prilano.sport.FreshApp.copy;
import static com.prilano.sport.FreshApp.touch;
import static com.prilano.sport.FreshApp.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilano.sport.FreshApp;
import com.prilano.sport.InAppBrowserActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.TestServer;
import com.prilano.sport.content.delegates.IContentLifecycle.LifecycleState;
import com.prilano.sport.content.overlays.ButtonOverlayView;
import com.prilano.sport.content.overlays.StateView;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.folioview.toc.TocListView;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.placeholder.SdcardBrowserActivity;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    @Rule
    public final FreshApp _app = new FreshApp();

    @Test
    public void readsDownloadedFolio() throws Exception {
        Folio folio = downloadSample1();
        // The activity finds the folio through its id in the intent extras.
        Intent intent = new Intent(MainApplication.getApplication(), FolioActivity.class).putExtra("folioId", folio.getId());
        ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        FolioActivity activity = controller.get();
        // The manifests load apart from setup, so the test waits until three articles exist and
        // the last manifest is loaded before reading titles.
        FreshApp.await(() -> folio.getArticles().size() == 3 && folio.getArticles().get(2).isArticleManifestLoaded());
        List<String> titles = new ArrayList<String>();
        for (Article article : folio.getArticles()) {
            titles.add(article.getId() + ":" + article.getTitle());
        }
        assertEquals("[raster:Match Day, pdf:Briefing, html:Club pages]", titles.toString());
        View root = activity.getWindow().getDecorView();
        // the scoreboard's states lie at its bounds in the page, which its scroll view scales
        FreshApp.await(() -> !views(root, StateView.class).isEmpty() && views(root, StateView.class).get(0).getChildCount() > 0);
        // Runs layout still pending on the main looper, so the sizes read next are final.
        idle();
        View score = views(root, StateView.class).get(0);
        // Both the StateView and its first state must show at 300 by 200 within one unit once
        // multiplied by the StateView's scale, e.g. a width of 600 at scale 0.5.
        for (View shown : new View[] {score, ((ViewGroup) score).getChildAt(0)}) {
            assertEquals(300, shown.getWidth() * score.getScaleX(), 1);
            assertEquals(200, shown.getHeight() * score.getScaleY(), 1);
        }
        TocListView toc = (TocListView) root.findViewById(R.id.toc_list_view);
        assertEquals(3, toc.getAdapter().getCount());
        // The second row shows the article's type label and then its title.
        assertEquals("[PDF, Briefing]", texts(toc.getChildAt(1)).toString());

        // navto://pdf on the raster page
        tap(activity, button(root, 40, 440));
        // Focus index 1 is the pdf article, the navto target.
        FreshApp.await(() -> folio.getScrollPosition().getFocusIndex() == 1);

        // back returns to where the link was; swipes page through the raster article to the next ones
        activity.onBackPressed();
        idle();
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        swipe(activity);
        // The first swipe stays in the two-page raster article and moves it to its second page, so
        // the folio is still at 0; the next two swipes reach pdf and then html at 2.
        assertEquals("0 1", folio.getScrollPosition().getFocusIndex() + " " + folio.getArticles().get(0).getScrollPosition().getFocusIndex());
        swipe(activity);
        swipe(activity);
        assertEquals(2, folio.getScrollPosition().getFocusIndex());

        // the table of contents goes back to the first article
        toc.performItemClick(toc.getChildAt(0), 0, 0);
        idle();
        assertEquals(0, folio.getScrollPosition().getFocusIndex());

        // http://example.com/ opens in the in-app browser
        tap(activity, button(root, 40, 520));
        // Starting the browser goes through posted work, so the test waits until an intent has
        // been recorded.
        FreshApp.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started intents, so the browser is built from the captured one.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, started).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.webview);
        assertEquals("http://example.com/", shadowOf(web).getLastLoadedUrl());
        controller.pause().stop().destroy();
    }

    @Test
    public void opensSideloadedFolio() throws Exception {
        // Sideloaded folios are folders under mags; the empty notes folder shows that plain
        // folders are listed as well.
        File mags = new File(Environment.getExternalStorageDirectory(), "mags");
        copy(new File("stubs/server/content/sample1/raster"), new File(mags, "raster"));
        new File(mags, "notes").mkdirs();
        // The device's launcher lists the browser as an entry of its own and starts it from there.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MainApplication.getAppContext().getPackageName());
        Intent start = null;
        for (ResolveInfo entry : MainApplication.getAppContext().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(SdcardBrowserActivity.class.getName())) {
                start = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        // Fails if no launcher entry names SdcardBrowserActivity.
        assertNotNull(start);
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class, start).setup().get();
        ListView list = views(browser.getWindow().getDecorView(), ListView.class).get(0);
        clickRow(list, "mags");
        assertEquals("[notes, raster]", texts(list).toString());
        clickRow(list, "raster");
        // Choosing the raster folder starts the reader; the recorded intent is then built by hand.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        idle();
        Folio folio = FreshApp.get(FolioViewModel.class).getCurrentFolio();
        Article article = folio.getArticles().get(0);
        // One article folder opens as a folio of a single article.
        assertEquals(1, folio.getArticles().size());
        assertEquals("Match Day", article.getTitle());
        assertTrue(article.isArticleManifestLoaded());
        // its links, buttons and slideshow dots are on the page
        assertEquals(7, views(reader.getWindow().getDecorView(), ButtonOverlayView.class).size());
    }

    @Test
    public void relativeLinkKeepsItsPageFragment() throws Exception {
        // The sideloaded folio reads its articles by name: html, pdf, raster.
        Folio folio = open(new File("stubs/server/content/sample1"), "navto://pdf");
        // From pdf at index 1, "last" means the last article by name, raster at 2, and fragment 1
        // its second page, giving "2 1".
        FreshApp.get(NavigationController.class).handleNavToUri(Uri.parse("navto://relative/last#1"));
        idle();
        assertEquals("2 1", folio.getScrollPosition().getFocusIndex() + " " + folio.getArticles().get(2).getScrollPosition().getFocusIndex());
    }

    @Test
    public void pdfPageWithoutThumbnailOpens() throws Exception {
        // The folio is copied to the cache so its manifest can be edited without changing the
        // stubs.
        File sample = new File(MainApplication.getAppContext().getCacheDir(), "sample1");
        copy(new File("stubs/server/content/sample1"), sample);
        Path manifest = new File(sample, "pdf/Folio.xml").toPath();
        // Deletes only the first thumbnail opening tag, up to its first closing bracket.
        Files.write(manifest, new String(Files.readAllBytes(manifest), "UTF-8").replaceFirst("<thumbnail [^>]*>", "").getBytes("UTF-8"));
        Folio folio = open(sample, "navto://pdf");
        assertEquals(1, folio.getScrollPosition().getFocusIndex());
        // A missing thumbnail leaves browseThumbnail null rather than stopping the article from
        // opening.
        assertNull(folio.getArticles().get(1).getPortraitTiles().get(0).browseThumbnail);
    }

    /** The link or button laid out at the given place in its page, once it is in view and answers taps. */
    private static View button(View root, int left, int top) throws Exception {
        // A one-slot array carries the result out of the lambda, which can only capture
        // effectively final locals.
        View[] found = new View[1];
        FreshApp.await(() -> {
            for (ButtonOverlayView view : views(root, ButtonOverlayView.class)) {
                // Matches by layout position within the page and requires IN_VIEW, so a button is
                // returned only once it reacts to taps; the last match wins.
                if (view.getLeft() == left && view.getTop() == top && view.getLifecycleDelegate().getLifecycleState() == LifecycleState.IN_VIEW) {
                    found[0] = view;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                // Clicks every row whose texts include the name exactly.
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        idle();
        // Measures and lays out the list at 320 by 470 again so the rows of the new folder exist
        // as children for the next lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
    }

    private static Folio downloadSample1() throws Exception {
        TestServer.start();
        LibraryModel library = FreshApp.get(LibraryModel.class);
        library.update();
        FreshApp.await(() -> library.getFolios().size() > 0);
        Folio folio = null;
        for (Folio f : library.getFolios().values()) {
            // Picks the sample by product id; if none matches, folio stays null when the download
            // is created.
            if ("com.prilano.sport.sample1".equals(f.getProductId())) {
                folio = f;
            }
        }
        FreshApp.get(OperationFactory.class).createFolioDownload(folio).start(FreshApp.get(BackgroundExecutor.class));
        // Waits until the download has made the folio viewable.
        FreshApp.await(folio::isViewable);
        return folio;
    }

    /** The folio of the reader over an unpacked folio, moved by the given link. */
    private static Folio open(File folder, String navTo) {
        FreshApp.reader(folder, navTo);
        return FreshApp.get(FolioViewModel.class).getCurrentFolio();
    }

    private static void tap(FolioActivity activity, View view) {
        float[] p = centre(view);
        // Down and up share one down time and are 50 ms apart, short enough to stay a tap.
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(activity, t, t + 50, MotionEvent.ACTION_UP, p[0], p[1]);
        idle();
    }

    /** A quick swipe to the left across the middle of the screen. */
    private static void swipe(FolioActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Runs from 80% to 20% of the width at half the height.
        float y = root.getHeight() / 2f, x0 = root.getWidth() * 0.8f, x1 = root.getWidth() * 0.2f;
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, x0, y);
        for (int i = 1; i <= 5; i++) {
            // Five even steps 16 ms apart; on a width of 1000 the x values are 680, 560, 440, 320,
            // 200, then the up at 96 ms.
            touch(activity, t, t + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y);
        }
        touch(activity, t, t + 96, MotionEvent.ACTION_UP, x1, y);
        idle();
    }

    private static float[] centre(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float scale = 1f;
        // Multiplies the horizontal scale of the view and every parent; the product is used for
        // both axes and added to the unscaled window location.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            scale *= v.getScaleX();
        }
        return new float[] { location[0] + view.getWidth() * scale / 2, location[1] + view.getHeight() * scale / 2 };
    }

    private static void idle() {
        // Advances the main looper's clock by one second and runs the tasks due by then, so posted
        // and delayed work completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Gathers the text of every TextView that views finds under the given view, in the order
        // views returns them.
        for (TextView text : views(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
