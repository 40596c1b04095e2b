/*
 * Drives the JavaScript bridge of an HTML library page, and then of a reading page, the way a page
 * script would. Each event goes to the bridge object's out method on its own thread, and
 * ShadowPage captures every javascript: URL the app loads back into the web view. The helpers turn
 * those URLs into JSON messages tagged with their kind, then filter them by path or read the
 * latest value of a key. Pushes are counted from the list's size before each call or wait, so each
 * helper sees only the messages its own actions caused.
 */
package com.prilano.sport.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.prilano.sport.FreshApp;
import com.prilano.sport.HtmlLibraryFragment;
import com.prilano.sport.TestServer;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsApiTest.ShadowPage.class)
public class JsApiTest {
    @Rule
    public final FreshApp app = new FreshApp();

    /** Keeps every javascript: URL a web view is given, i.e. every push to its page. */
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        /**
         * A copy-on-write list, so entries can be added on one thread while another thread reads
         * the list.
         */
        final List<String> pushes = new CopyOnWriteArrayList<String>();

        @Override
        @Implementation
        protected void loadUrl(String url) {
            // Calls the stock shadow first so its usual record of loaded URLs stays intact; only
            // javascript: URLs are also kept here.
            super.loadUrl(url);
            if (url.startsWith("javascript:")) {
                pushes.add(url);
            }
        }
    }

    @Test
    public void libraryPageUpdatesAndDownloadsAndReadingPageGetsFolioData() throws Exception {
        TestServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's HTML library page; its script would talk to _adobedps_native_bridge.
        HtmlLibraryFragment fragment = new HtmlLibraryFragment();
        // commitNow attaches the fragment at once, so its view, the web view carrying the bridge,
        // exists on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        WebView page = (WebView) fragment.getView();
        LibraryModel library = FreshApp.get(LibraryModel.class);

        // BridgeInitialized followed by LibraryAPIReady; the reply is one _initialize push per
        // service, which service() reads.
        List<JSONObject> init = call(page, "{'type':'BridgeInitialized','bridgeLocation':'dps.bridge'}",
                "{'type':'LibraryAPIReady','version':'2.0','id':'pg'}");
        // A fresh app has no folios and no transactions before the first library update.
        assertEquals(0, service(init, "libraryService").getJSONArray("folioMap").length());
        assertEquals(0, service(init, "transactionManager").getJSONArray("_allTransactions").length());

        // Adds a library update transaction under id pg-1 and starts it; the transaction reports
        // through pushes until it is removed from _allTransactions.
        List<JSONObject> pushes = call(page, actions("Library",
                "{'action':'add','path':'transactionManager._allTransactions','data':{'type':'LibraryUpdateTransaction','id':'pg-1'}}",
                "{'action':'call','path':\"transactionManager._allTransactions['pg-1']\",'data':{'method':'start'}}"));
        // Blocks until the push that removes pg-1 arrives, keeping the pushes that call already
        // returned.
        pushes = await(page, pushes, removed("pg-1"));
        // The first folioMap push carries the folios the update added. The free sample's id is
        // found by its product id, because the download below must name the folio by that id.
        JSONArray added = only(pushes, "libraryService.folioMap").get(0).getJSONArray("add");
        String freeId = null;
        for (int i = 0; i < added.length(); i++) {
            if (added.getJSONObject(i).getString("productId").equals("com.prilano.sport.sample1")) {
                freeId = added.getJSONObject(i).getString("id");
            }
        }
        assertNotNull(freeId);
        // The last state pushed for pg-1 before its removal is expected to be 400.
        assertEquals(400, last(pushes, "transactionManager._allTransactions['pg-1']", "state"));

        // A download transaction for the free folio, started the same way; its id pg-2 names it in
        // every later push.
        pushes = call(page, actions("Library",
                "{'action':'add','path':'transactionManager._allTransactions','data':{'type':'DownloadTransaction','id':'pg-2','folio':'" + freeId + "'}}",
                "{'action':'call','path':\"transactionManager._allTransactions['pg-2']\",'data':{'method':'start'}}"));
        pushes = await(page, pushes, removed("pg-2"));
        // A JSON progress value may be an integer or a double, so it is read as a Number; the last
        // pushed value must reach 100.
        assertEquals(100.0, ((Number) last(pushes, "transactionManager._allTransactions['pg-2']", "progress")).doubleValue(), 0.01);
        assertEquals(400, last(pushes, "transactionManager._allTransactions['pg-2']", "state"));
        // The folio's own folioMap entry, keyed by its id, must end at state 1000, and the model
        // must agree that it is installed.
        assertEquals(1000, last(pushes, "libraryService.folioMap['" + freeId + "']", "state"));
        Folio folio = library.getFolios().get(freeId);
        assertTrue(folio.isInstalled() && folio.isViewable());

        // The folio's trusted HTML article is a reading page: it asks folioDataService about itself.
        FolioActivity reader = Robolectric.buildActivity(FolioActivity.class,
                new Intent(host, FolioActivity.class).putExtra("folioId", freeId)).setup().get();
        // Articles need their manifests loaded before the navigation controller can move within
        // the folio.
        FreshApp.await(() -> folio.getArticles().stream().allMatch(Article::isArticleManifestLoaded));
        // Moves to article index 2, the third of three, which the reading page reports below as
        // currentIndexInFolio.
        FreshApp.get(NavigationController.class).setFolioPosition(2, NavigationController.SetFolioPositionOptions.NONE);
        // The reader builds its web views later, so the test waits until one carrying a reading
        // bridge exists.
        FreshApp.await(() -> readingPage(reader.getWindow().getDecorView()) != null);
        WebView article = readingPage(reader.getWindow().getDecorView());
        init = call(article, "{'type':'BridgeInitialized','bridgeLocation':'dps.bridge'}",
                "{'type':'ReadingAPIReady','version':'2.0','id':'rd'}");
        assertEquals(freeId, service(init, "readingService").getJSONObject("currentFolio").getString("id"));
        assertEquals(3, service(init, "folioDataService").getInt("totalArticlesInFolio"));
        // Three calls on folioDataService, each answered by one push carrying its callbackId. From
        // index 2, relativeIndex -2 lands on index 0, titled Match Day. relativeIndex 1 would be
        // index 3, outside the three articles, so that answer has status 0, callbackId 3 and
        // errorCode 0.
        pushes = only(call(article, actions("Reading",
                "{'action':'call','path':'folioDataService','data':{'method':'getArticlePosition','callbackId':1}}",
                "{'action':'call','path':'folioDataService','data':{'method':'getArticleMetaData','relativeIndex':-2,'callbackId':2}}",
                "{'action':'call','path':'folioDataService','data':{'method':'getArticleMetaData','relativeIndex':1,'callbackId':3}}")), "folioDataService");
        assertEquals(3, pushes.size());
        JSONObject position = pushes.get(0).getJSONObject("update");
        assertEquals("1 2 1", position.getInt("status") + " "
                + position.getInt("currentIndexInFolio") + " " + position.getInt("callbackId"));
        assertEquals("Match Day", pushes.get(1).getJSONObject("update").getString("title"));
        JSONObject outside = pushes.get(2).getJSONObject("update");
        assertEquals("0 3 0", outside.getInt("status") + " " + outside.getInt("callbackId") + " " + outside.getInt("errorCode"));
    }

    /**
     * Returns the first web view under view whose bridge object is a ReadingApiMediator, or null
     * if none exists yet; other web views in the reader are skipped.
     */
    private static WebView readingPage(View view) {
        for (WebView page : FreshApp.views(view, WebView.class)) {
            if (Shadow.<ShadowPage>extract(page).getJavascriptInterface("_adobedps_native_bridge") instanceof ReadingApiMediator) {
                return page;
            }
        }
        return null;
    }

    /**
     * Joins the action strings into one APIActions event for the api; for example, api Reading
     * gives type ReadingAPIActions.
     */
    private static String actions(String api, String... actions) {
        return "{'type':'" + api + "APIActions','actions':[" + String.join(",", actions) + "]}";
    }

    /** The page sends each event from its own thread, as the JavaScript bridge does; returns the pushes that follow. */
    private static List<JSONObject> call(WebView page, String... events) throws Exception {
        final ShadowPage shadow = Shadow.extract(page);
        final Object bridge = shadow.getJavascriptInterface("_adobedps_native_bridge");
        // Pushes already recorded before this call are left out of the result.
        int before = shadow.pushes.size();
        for (final String event : events) {
            // org.json accepts the single-quoted input, and toString writes standard double-quoted
            // JSON, which is what out receives.
            final String message = new JSONObject("{'event':" + event + "}").toString();
            // Each out call runs on its own thread while the main looper keeps being idled, so
            // work the bridge posts to the main thread can run. A plain join would hang if out
            // waited for such work.
            Thread thread = new Thread(() -> ((JsApiMediator) bridge).out(message));
            thread.start();
            while (thread.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                thread.join(20);
            }
        }
        // One more idle runs anything posted just as the last thread ended.
        shadowOf(Looper.getMainLooper()).idle();
        return parse(shadow.pushes.subList(before, shadow.pushes.size()));
    }

    /** The pushes so far and those that follow, until done holds for them. */
    private static List<JSONObject> await(WebView page, List<JSONObject> sofar, Predicate<List<JSONObject>> done) throws Exception {
        ShadowPage shadow = Shadow.extract(page);
        // Only pushes after this point are given to done, so an older matching message cannot end
        // the wait.
        int start = shadow.pushes.size();
        List<JSONObject> all = new ArrayList<JSONObject>(sofar);
        FreshApp.await(() -> done.test(parse(shadow.pushes.subList(start, shadow.pushes.size()))));
        all.addAll(parse(shadow.pushes.subList(start, shadow.pushes.size())));
        return all;
    }

    /** Each push, "javascript:dps.bridge.input([...],'kind')", as its messages, each marked with its kind. */
    private static List<JSONObject> parse(List<String> urls) {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        for (String url : urls) {
            String prefix = "javascript:dps.bridge.input(";
            assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
            // The kind is the quoted text after the last ,' and before the closing '); for
            // example, a push ending ,'_initialize') gives _initialize.
            int comma = url.lastIndexOf(",'");
            try {
                // The array text has each % written as %25, which is turned back before parsing.
                JSONArray arr = new JSONArray(url.substring(prefix.length(), comma).replace("%25", "%"));
                for (int i = 0; i < arr.length(); i++) {
                    messages.add(arr.getJSONObject(i).put("kind", url.substring(comma + 2, url.length() - 2)));
                }
            } catch (JSONException e) {
                // A malformed push fails the test, with the URL as the message.
                throw new AssertionError(url, e);
            }
        }
        return messages;
    }

    /**
     * Returns the update object of the first push for the named service path; that push must be of
     * kind _initialize.
     */
    private static JSONObject service(List<JSONObject> init, String name) throws Exception {
        JSONObject m = only(init, name).get(0);
        assertEquals("_initialize", m.getString("kind"));
        return m.getJSONObject("update");
    }

    /**
     * Keeps messages whose path equals path exactly, in push order. A message with no path yields
     * an empty string, which never matches a non-empty path.
     */
    private static List<JSONObject> only(List<JSONObject> messages, String path) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject m : messages) {
            if (path.equals(m.optString("path"))) {
                found.add(m);
            }
        }
        return found;
    }

    /**
     * Walks the pushes for path in order and keeps the latest update that has key, so later
     * updates without that key don't erase it; returns null if none had it.
     */
    private static Object last(List<JSONObject> messages, String path, String key) throws Exception {
        Object value = null;
        for (JSONObject m : only(messages, path)) {
            value = m.getJSONObject("update").opt(key) != null ? m.getJSONObject("update").get(key) : value;
        }
        return value;
    }

    /**
     * True once any message removes the transaction id from _allTransactions, which is how a
     * finished transaction leaves the page's list.
     */
    private static Predicate<List<JSONObject>> removed(String id) {
        return messages -> messages.stream().anyMatch(m -> m.optString("path").equals("transactionManager._allTransactions")
                && id.equals(m.optString("remove")));
    }
}
