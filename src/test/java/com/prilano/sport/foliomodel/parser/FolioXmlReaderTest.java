/*
 * Reads the Folio.xml manifests of sample1's articles with FolioXmlReader and checks the tile
 * layout for left and right binding, which tile each overlay lands on, the class each overlay type
 * becomes, and FolioReaderException for broken manifests. read opens the manifest in an article
 * folder and passes that folder as the root for its content. overlaysById flattens every tile's
 * overlays into one map by id, and tileOf returns the index of the tile that holds a given
 * overlay. The reader is built directly, so no app rule is needed.
 */
package com.prilano.sport.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import com.prilano.sport.foliomodel.AdOverlay;
import com.prilano.sport.foliomodel.AudioOverlay;
import com.prilano.sport.foliomodel.ButtonOverlay;
import com.prilano.sport.foliomodel.HyperlinkOverlay;
import com.prilano.sport.foliomodel.ImageOverlay;
import com.prilano.sport.foliomodel.ImagePanOverlay;
import com.prilano.sport.foliomodel.ImageSequenceOverlay;
import com.prilano.sport.foliomodel.MultiStateOverlay;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.PanoramaOverlay;
import com.prilano.sport.foliomodel.ScrollableFrameOverlay;
import com.prilano.sport.foliomodel.Tile;
import com.prilano.sport.foliomodel.VideoOverlay;
import com.prilano.sport.foliomodel.WebviewOverlay;
import com.prilano.sport.model.vo.ArticleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs under a plain Application rather than the app's own, since only the reader is exercised.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FolioXmlReaderTest {
    private static ArticleDescriptor read(String article, boolean rightBinding) throws Exception {
        File root = new File("stubs/server/content/sample1/" + article);
        // Passing the folder as root lets relative content resolve against it; p1.png in raster
        // becomes a file URI inside that folder.
        return new FolioXmlReader().readArticleFolioXml(new FileInputStream(new File(root, "Folio.xml")), root, rightBinding);
    }

    private static Map<String, Overlay> overlaysById(List<Tile> tiles) {
        Map<String, Overlay> byId = new HashMap<String, Overlay>();
        for (Tile tile : tiles) {
            for (Overlay overlay : tile.overlays) {
                // Ids are taken as unique; a later overlay with the same id replaces the earlier
                // one.
                byId.put(overlay.id, overlay);
            }
        }
        return byId;
    }

    private static int tileOf(List<Tile> tiles, String overlayId) {
        for (Tile tile : tiles) {
            for (Overlay overlay : tile.overlays) {
                if (overlay.id.equals(overlayId)) {
                    return tile.index;
                }
            }
        }
        // -1 means no tile holds the overlay, which fails any assertion expecting a real index.
        return -1;
    }

    @Test
    public void horizontalTilesFollowEachOtherAndRightBindingPutsTheFirstPageRight() throws Exception {
        File root = new File("stubs/server/content/sample1/raster");
        ArticleDescriptor left = read("raster", false);
        assertEquals(2, left.portraitTiles.size());
        assertEquals(Uri.fromFile(new File(root, "p1.png")), left.portraitTiles.get(0).content.uri);
        // Tiles are laid side by side, so the second portrait page spans x 768 to 1536 at 1024
        // high.
        assertEquals(new Rect(768, 0, 1536, 1024), left.portraitTiles.get(1).bounds);
        assertEquals(0, tileOf(left.portraitTiles, "logo"));
        assertEquals(1, tileOf(left.portraitTiles, "clip"));
        assertEquals(1, tileOf(left.landscapeTiles, "gallery"));
        // A slideshow's button lands on the same tile as the slideshow it drives.
        assertEquals(1, tileOf(left.portraitTiles, "gallery-button-s1"));

        ArticleDescriptor right = read("raster", true);
        Tile first = right.portraitTiles.get(0);
        // With right binding the page order flips: the first tile shows p2.png yet still occupies
        // 0 to 768.
        assertEquals(Uri.fromFile(new File(root, "p2.png")), first.content.uri);
        assertEquals(new Rect(0, 0, 768, 1024), first.bounds);
        assertEquals(new Rect(768, 0, 1536, 1024), right.portraitTiles.get(1).bounds);
        assertEquals(1, tileOf(right.portraitTiles, "logo"));
        // Overlays move with their page: logo's left 1296 lies in 768 to 1536, tile 1, and clip's
        // left 40 lies in 0 to 768, tile 0.
        assertEquals(1296, overlaysById(right.portraitTiles).get("logo").portraitBounds.left);
        assertEquals(0, tileOf(right.portraitTiles, "clip"));
        assertEquals(40, overlaysById(right.portraitTiles).get("clip").portraitBounds.left);
    }

    @Test
    public void eachOverlayTypeBecomesItsKind() throws Exception {
        Map<String, Overlay> overlays = overlaysById(read("raster", false).portraitTiles);
        // Merging the three articles' maps relies on their overlay ids being distinct.
        overlays.putAll(overlaysById(read("pdf", false).portraitTiles));
        overlays.putAll(overlaysById(read("html", false).portraitTiles));
        Object[][] kinds = {
            {"logo", ImageOverlay.class}, {"scoreboard", MultiStateOverlay.class}, {"btn-home", ButtonOverlay.class},
            {"link-pdf", HyperlinkOverlay.class}, {"gallery", MultiStateOverlay.class},
            {"gallery-button-s2", ButtonOverlay.class}, {"clip", VideoOverlay.class}, {"chant", AudioOverlay.class},
            {"roster", ScrollableFrameOverlay.class}, {"badge", ImageSequenceOverlay.class},
            {"stadium", ImagePanOverlay.class}, {"pano", PanoramaOverlay.class}, {"ad-slot", AdOverlay.class},
            {"scores", WebviewOverlay.class}};
        for (Object[] kind : kinds) {
            // Passes the overlay id as the message, and requires the exact class rather than a
            // subclass.
            assertSame((String) kind[0], kind[1], overlays.get(kind[0]).getClass());
        }
        MultiStateOverlay scoreboard = (MultiStateOverlay) overlays.get("scoreboard");
        assertEquals("home", scoreboard.defaultState.id);
        assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, scoreboard.swipeBehavior);
        // Copying keySet into a list compares order, so states must keep manifest order s1, s2,
        // s3.
        assertEquals(Arrays.asList("s1", "s2", "s3"), new ArrayList<String>(((MultiStateOverlay) overlays.get("gallery")).states.keySet()));
        assertTrue(((WebviewOverlay) overlays.get("scores")).isTrustedContent);
    }

    @Test
    public void brokenFolioXmlIsAFolioReaderException() {
        // Four bodies: unclosed tags, an article root instead of folio, an unknown overlay type,
        // and a button with empty bounds and an unknown action type.
        String[] broken = {
            "<folio id=\"a\"><tile>",
            "<article id=\"a\"/>",
            "<folio id=\"a\"><overlay id=\"o\" type=\"hologram\"><bounds x=\"0\" y=\"0\" width=\"1\" height=\"1\"/></overlay></folio>",
            "<folio id=\"a\"><overlay id=\"o\" type=\"button\"><bounds/><binding event=\"click\"><action type=\"fly\"/></binding></overlay></folio>"};
        for (String xml : broken) {
            try {
                new FolioXmlReader().readArticleFolioXml(new ByteArrayInputStream(xml.getBytes()), new File("a"), false);
                fail("read: " + xml);
            } catch (FolioReaderException expected) {
            }
        }
    }
}
