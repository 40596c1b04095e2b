/*
 * Turns an article's folio XML into an ArticleDescriptor in two passes: readNode first loads the
 * whole document into a small tree of Node objects, then a Reading built for this call, holding
 * the article folder and binding, walks that tree. Reading fills a ContentStack from the root
 * attributes and metadata, collects tile renditions and overlays into separate portrait and
 * landscape lists, and finally lays the tiles out and hands each top-level overlay to a tile.
 * Containers and slideshows are rewritten into multi-state overlays as they are read, and
 * slideshows also add generated button overlays. Every parse, I/O or argument failure surfaces as
 * a FolioReaderException, and the input stream is closed in all cases.
 */
package com.prilano.sport.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.AdOverlay;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.AudioOverlay;
import com.prilano.sport.foliomodel.BaseOverlayAction;
import com.prilano.sport.foliomodel.BindableOverlay;
import com.prilano.sport.foliomodel.ButtonOverlay;
import com.prilano.sport.foliomodel.ChangeStateOverlayAction;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.HorizontalJustification;
import com.prilano.sport.foliomodel.HtmlAsset;
import com.prilano.sport.foliomodel.HyperlinkOverlay;
import com.prilano.sport.foliomodel.IOverlayBinding;
import com.prilano.sport.foliomodel.ImageOverlay;
import com.prilano.sport.foliomodel.ImagePanOverlay;
import com.prilano.sport.foliomodel.ImageSequenceOverlay;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.MatchOverlayBinding;
import com.prilano.sport.foliomodel.MultiStateOverlay;
import com.prilano.sport.foliomodel.NextStateOverlayAction;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.OpenLinkAction;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.OverlayAction;
import com.prilano.sport.foliomodel.OverlayActionGroup;
import com.prilano.sport.foliomodel.OverlayEvent;
import com.prilano.sport.foliomodel.PanoramaOverlay;
import com.prilano.sport.foliomodel.PauseOverlayAction;
import com.prilano.sport.foliomodel.PdfAsset;
import com.prilano.sport.foliomodel.PlaySlideshowOverlayAction;
import com.prilano.sport.foliomodel.RasterAsset;
import com.prilano.sport.foliomodel.ResetOverlayAction;
import com.prilano.sport.foliomodel.ScalingBehavior;
import com.prilano.sport.foliomodel.ScrollableFrameOverlay;
import com.prilano.sport.foliomodel.SetPropertyOverlayAction;
import com.prilano.sport.foliomodel.SleepOverlayAction;
import com.prilano.sport.foliomodel.StartOverlayAction;
import com.prilano.sport.foliomodel.StopOverlayAction;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.foliomodel.Tile;
import com.prilano.sport.foliomodel.VerticalJustification;
import com.prilano.sport.foliomodel.VideoOverlay;
import com.prilano.sport.foliomodel.WebviewOverlay;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.utils.BaseXmlParser;
import com.prilano.sport.utils.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an article's Folio.xml. The format (this project's own):
 * <pre>
 * folio: id version targetViewerVersion orientation(always|portrait|landscape|never) targetDimensions("1024x768")
 *        layout(horizontal|vertical) smoothScrolling(always|portrait|landscape|never) alwaysDisplayOverlays
 *        enableZooming toc lastUpdated; children metadata, tile*, overlay*
 * metadata: text children title description author kicker isAdvertisement hideFromToc isTrustedContent hasPhoto
 *        hasVideo hasAudio hasSlideshow, tags/tag*, intents/intent*; any other child goes to otherMetadata
 * tile: orientation?; children content, thumbnail, scrubber, each: type(raster|pdf|web) source width height
 *        includesOverlays paginated. Tiles follow each other along the layout axis in reading order; a
 *        top-level overlay goes to the tile its left (horizontal) or top (vertical) edge falls in.
 * overlay: id type(image|hyperlink|button|container|slideshow|webview|video|audio|scrollable frame|360|imagepan|
 *        panorama|ad) contentDescription; children
 *   bounds orientation? x y width height (top-level: article coordinates; children: relative to the parent)
 *   asset orientation? source width height type(raster|pdf|web) id tag
 *   binding event(click|doubleclick|enterview) target?, holding one action; match target attribute value set
 *        ifMatch ifNoMatch (bindable types)
 *   action type(changeState|nextState|previousState|playSlideshow|start|stop|pause|reset|sleep|openLink|setProperty)
 *        target loopCount state stopAtEnd delay reverse toggle transitionDuration time(ms) uri requestConfirmation
 *        openInApp name value; or group type(sequence|parallel) loopCount holding actions
 *   image: backgroundColor pdfBackgroundColor scaling verticalJustification horizontalJustification;
 *        asset, asset tag=thumbnail (PDF thumbnail)
 *   hyperlink: uri uriDescription requestConfirmation openInApp; asset tag=up|down
 *   button: stateTransitionDuration; asset tag=normal|down|selected|disabled
 *   container: defaultState stateTransitionDuration hiddenUntilTriggered circularViewEnabled layoutPolicy
 *        showScrollIndicators; children/overlay*, state id overlays("childId ..."),
 *        event type(horizontalSwipe|verticalSwipe) handler(changeState|scroll) reverse
 *   slideshow: autoStart autoStartDelay autoTransitionDuration crossFadeImages crossFadeImageDelay (s)
 *        defaultSelected loopCount reverseImageOrder tapEnabled swipeEnabled swipeStop autoPlayStopAtLast;
 *        asset id (slides, and the button images), displayBounds orientation? x y width height,
 *        button orientation? default selected target(slide id) stopEnabled x y width height
 *   webview: uri autoStart autoStartDelay(s) useTransparentBackground userInteractionEnabled scaleContentToFit
 *        hasSoftBottom
 *   video: uri autoStart autoStartDelay playInContext showControlsByDefault hideWhenFinishedPlaying allowPause
 *   audio: uri autoStart autoStartDelay continuePlayingInBackground; asset tag=play|pause (frames)
 *   scrollable frame: showScrollIndicators allowVerticalScroll allowHorizontalScroll;
 *        scrollableBounds orientation? x y width height (frame coordinates), children/overlay*
 *   360: framesPerSecond autoStart autoStartDelay loopCount circularViewEnabled swipeEnabled tapEnabled
 *        autoPlayStopAtLast reverseImageOrder; asset* (frames)
 *   imagepan: anchorX anchorY; asset, viewport orientation? x y width height
 *   panorama: upLimit downLimit leftLimit rightLimit rotX rotY initialFieldOfView minFieldOfView maxFieldOfView
 *        useRectilinearFieldOfView; asset tag=front|right|back|left|top|bottom
 *   ad: provider slotName; keyword*, blockingKeyword*, keyValue key value
 * </pre>
 * Relative paths resolve against the article folder (toc stays relative: the article resolves it); values
 * with a scheme are kept, as are hyperlink and openLink URIs. A PDF asset shows its file's first page.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

    /**
     * Face order fixes the array slots of a panorama's assets: the asset tagged front goes to
     * index 0, bottom to index 5.
     */
    private static final List<String> PANORAMA_FACES = Arrays.asList("front", "right", "back", "left", "top", "bottom");

    /**
     * Declares no fields of its own; all per-article state lives in the Reading built for each
     * call.
     */
    @Inject
    public FolioXmlReader() {
    }

    /**
     * The caller hands the stream over: this method closes it whether reading succeeds or fails,
     * so it must not be reused afterwards.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inputStream, File articleRoot, boolean isRightBinding) throws FolioReaderException {
        try {
            XmlPullParser parser = createParser(inputStream);
            // Skips the prolog and any leading whitespace so the parser rests on the root start
            // tag, which readNode requires.
            parser.nextTag();
            // The entire document is loaded into memory before anything is interpreted, so later
            // steps can look children up by name in any order.
            Node root = readNode(parser);
            // Rejects the document before any Reading is created if the root element is anything
            // other than folio.
            if (!root.name.equals("folio")) {
                throw new FolioReaderException("Unexpected root element " + root.name);
            }
            return new Reading(articleRoot, isRightBinding).read(root);
        } catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } catch (ParseException e) {
            // Reading.read declares ParseException for its conversions; it is wrapped like every
            // other failure.
            throw new FolioReaderException(e);
        } catch (IllegalArgumentException e) {
            // Covers Float.parseFloat failures, because NumberFormatException is an
            // IllegalArgumentException, and also the unknown action types rejected in readAction.
            // One bad value therefore fails the whole article rather than a single overlay.
            throw new FolioReaderException(e);
        } finally {
            // The close runs after any return or throw above; a failure while closing is swallowed
            // so it cannot replace the result or the original exception.
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A minimal in-memory element: its name, its attributes, its child elements in document order,
     * and its own trimmed text. All reading below works on these nodes rather than on the parser.
     */
    private static final class Node {
        final String name;
        final Map<String, String> attributes = new HashMap<String, String>();
        final List<Node> children = new ArrayList<Node>();
        /**
         * Holds only text directly inside this element, trimmed; text inside child elements stays
         * with those children. It is empty rather than null when there is none.
         */
        String text;

        Node(String name) {
            this.name = name;
        }

        /**
         * Returns null for an absent attribute, and the typed helpers below pass that null on
         * together with their default.
         */
        String get(String attribute) {
            return attributes.get(attribute);
        }

        /**
         * Passes the raw value, possibly null, to BaseXmlParser together with the caller's
         * default.
         */
        boolean bool(String attribute, boolean defaultValue) {
            return convertToBoolean(get(attribute), defaultValue);
        }

        int integer(String attribute, int defaultValue) {
            return convertToInt(get(attribute), defaultValue);
        }

        /**
         * Unlike bool and integer, this parses directly with Float.parseFloat, so a malformed
         * value throws NumberFormatException; the default covers only a missing attribute.
         */
        float number(String attribute, float defaultValue) {
            String value = get(attribute);
            return value != null ? Float.parseFloat(value) : defaultValue;
        }

        /**
         * Returns a fresh list of direct children with that name, in document order. It is never
         * null and is empty when nothing matches; grandchildren are not searched.
         */
        List<Node> all(String childName) {
            List<Node> result = new ArrayList<Node>();
            for (Node child : children) {
                if (child.name.equals(childName)) {
                    result.add(child);
                }
            }
            return result;
        }

        /**
         * An element without an orientation attribute applies to both orientations. Otherwise the
         * attribute must be exactly landscape or portrait, so any other value, such as always,
         * matches neither.
         */
        boolean isFor(boolean landscape) {
            String orientation = get("orientation");
            return orientation == null || orientation.equals(landscape ? "landscape" : "portrait");
        }

        /**
         * Turns x, y, width and height into edges, each defaulting to 0: x=10 y=20 width=30
         * height=40 gives left 10, top 20, right 40, bottom 60. Each call returns a new Rect, so
         * callers can shift it without touching another overlay's bounds.
         */
        Rect rect() {
            int x = integer("x", 0);
            int y = integer("y", 0);
            return new Rect(x, y, x + integer("width", 0), y + integer("height", 0));
        }

        /**
         * The first child with that name matching the orientation wins, so a generic child placed
         * before an orientation-specific one hides it. Returns null when none match, which callers
         * take to mean absent in that orientation.
         */
        Rect rect(String childName, boolean landscape) {
            for (Node child : all(childName)) {
                if (child.isFor(landscape)) {
                    return child.rect();
                }
            }
            return null;
        }
    }

    /**
     * Must be called with the parser on a start tag. It consumes everything up to and including
     * the matching end tag, recursing for each child start tag; only TEXT events add to the text,
     * and other events are ignored.
     */
    private static Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        Node node = new Node(parser.getName());
        // Attributes are copied before advancing, because next() moves the parser off the start
        // tag.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        // Nested end tags are consumed by the recursive calls, so the first END_TAG seen here
        // belongs to this element.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            // Truncated input ends the document before this element closes; that is reported as a
            // parse error naming the open element.
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in " + node.name);
            } else if (event == XmlPullParser.START_TAG) {
                node.children.add(readNode(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        // Whitespace between child elements is collected as well, so trimming is what leaves a
        // container element's text empty.
        node.text = text.toString().trim();
        return node;
    }

    /**
     * One article's reading: the article folder and binding the paths and tiles depend on.
     */
    private static final class Reading {
        /**
         * The folder that relative paths resolve against, also stored as the descriptor's root.
         */
        private final File _root;
        /**
         * Only matters for horizontal layouts, where createTiles uses it to reverse the tile
         * order.
         */
        private final boolean _isRightBinding;
        /**
         * Copied from the metadata in read before any overlay is read, because webview overlays
         * take their trust flag from it.
         */
        private boolean _isTrustedContent;

        Reading(File root, boolean isRightBinding) {
            _root = root;
            _isRightBinding = isRightBinding;
        }

        /**
         * Order matters here. Metadata must be read before overlays because of the trust flag, and
         * the tile and overlay lists only become tiles in describe, after every overlay has been
         * read.
         */
        ArticleDescriptor read(Node folio) throws ParseException {
            ContentStack stack = new ContentStack();
            stack.contentId = folio.get("id");
            // A missing version leaves formatVersion null, while a missing targetViewerVersion
            // falls back to the project's default constant.
            stack.formatVersion = folio.get("version") != null ? Version.fromString(folio.get("version")) : null;
            stack.targetViewerVersion = folio.get("targetViewerVersion") != null
                    ? Version.fromString(folio.get("targetViewerVersion")) : FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
            // An absent orientation attribute is treated exactly like orientation="always".
            stack.orientation = SupportedOrientations.fromString(folio.attributes.containsKey("orientation") ? folio.get("orientation") : "always");
            stack.targetDimensions = TargetDimension.fromString(folio.get("targetDimensions"));
            // layout and smoothScrolling are only overwritten when present; otherwise the values
            // the ContentStack starts with are used.
            if (folio.get("layout") != null) {
                stack.layout = LayoutType.fromString(folio.get("layout"));
            }
            if (folio.get("smoothScrolling") != null) {
                stack.smoothScrolling = SupportedOrientations.fromString(folio.get("smoothScrolling"));
            }
            // The booleans follow the same pattern: the stack's current value serves as the
            // default.
            stack.alwaysDisplayOverlays = folio.bool("alwaysDisplayOverlays", stack.alwaysDisplayOverlays);
            stack.enableZooming = folio.bool("enableZooming", stack.enableZooming);
            // The toc value is parsed but not resolved against the article folder.
            stack.toc = folio.get("toc") != null ? Uri.parse(folio.get("toc")) : null;
            stack.lastUpdated = parseDateString(folio.get("lastUpdated"));
            // Several metadata elements may appear and are applied in order, so a later title
            // replaces an earlier one.
            for (Node metadata : folio.all("metadata")) {
                readMetadata(metadata, stack);
            }
            _isTrustedContent = stack.isTrustedContent;

            stack.portraitAssets = new ArrayList<ContentStackAsset>();
            stack.landscapeAssets = new ArrayList<ContentStackAsset>();
            // Each tile becomes one ContentStackAsset. A tile without an orientation attribute is
            // added to both lists as the same object. Tile order in the document is the reading
            // order that createTiles relies on.
            for (Node tile : folio.all("tile")) {
                ContentStackAsset asset = new ContentStackAsset();
                // If a rendition name repeats, the last one wins; child names that are not
                // recognised are ignored.
                for (Node rendition : tile.children) {
                    if (rendition.name.equals("content")) {
                        asset.content = readRendition(rendition);
                    } else if (rendition.name.equals("thumbnail")) {
                        asset.thumbnail = readRendition(rendition);
                    } else if (rendition.name.equals("scrubber")) {
                        asset.scrubber = readRendition(rendition);
                    }
                }
                if (tile.isFor(false)) {
                    stack.portraitAssets.add(asset);
                }
                if (tile.isFor(true)) {
                    stack.landscapeAssets.add(asset);
                }
            }
            stack.portraitOverlays = new ArrayList<Overlay>();
            stack.landscapeOverlays = new ArrayList<Overlay>();
            // Only direct overlay children of folio are top-level; nested overlays are reached
            // through container and frame children inside readOverlay.
            for (Node overlay : folio.all("overlay")) {
                readOverlay(overlay, stack.portraitOverlays, stack.landscapeOverlays);
            }
            // describe assigns overlays to tiles and may shift their bounds in place.
            return describe(stack);
        }

        /**
         * Copies the stack's values into a new descriptor and builds both tile lists. The page
         * count for each orientation is simply its number of tiles.
         */
        private ArticleDescriptor describe(ContentStack stack) {
            ArticleDescriptor descriptor = new ArticleDescriptor();
            descriptor.id = stack.contentId;
            descriptor.root = _root;
            descriptor.formatVersion = stack.formatVersion;
            descriptor.targetViewerVersion = stack.targetViewerVersion;
            descriptor.orientations = stack.orientation;
            descriptor.targetDimensions = stack.targetDimensions;
            descriptor.lastUpdated = stack.lastUpdated;
            descriptor.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
            descriptor.enableZooming = stack.enableZooming;
            // Stored as the unresolved toc string, so toc="toc.png" stays toc.png.
            descriptor.tocThumbnail = stack.toc != null ? stack.toc.toString() : null;

            // Any layout other than HORIZONTAL, including none at all, stacks the tiles
            // vertically.
            boolean horizontal = stack.layout == LayoutType.HORIZONTAL;
            // Both orientations share the single layout attribute.
            descriptor.portraitLayoutPolicy = stack.layout;
            descriptor.landscapeLayoutPolicy = stack.layout;
            descriptor.portraitTiles = createTiles(stack.portraitAssets, stack.portraitOverlays, false, horizontal);
            descriptor.landscapeTiles = createTiles(stack.landscapeAssets, stack.landscapeOverlays, true, horizontal);
            descriptor.portraitPages = descriptor.portraitTiles.size();
            descriptor.landscapePages = descriptor.landscapeTiles.size();
            // BOTH enables smooth scrolling in each orientation, and PORTRAIT_ONLY or
            // LANDSCAPE_ONLY in one. Any other value, or none, enables it in neither.
            descriptor.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                    || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
            descriptor.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                    || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;

            descriptor.title = stack.title;
            descriptor.description = stack.description;
            descriptor.author = stack.author;
            descriptor.kicker = stack.kicker;
            descriptor.tags = stack.tags;
            descriptor.intents = stack.intents;
            descriptor.hasPhoto = stack.hasPhoto;
            descriptor.hasVideo = stack.hasVideo;
            descriptor.hasAudio = stack.hasAudio;
            descriptor.hasSlideshow = stack.hasSlideshow;
            descriptor.isAdvertisement = stack.isAdvertisement;
            descriptor.hideFromToc = stack.hideFromToc;
            descriptor.isTrustedContent = stack.isTrustedContent;
            descriptor.otherMetadata = stack.otherMetadata;
            return descriptor;
        }

        /**
         * Dispatches on each child element's name; the boolean flags come from element text, not
         * attributes. Any element not recognised is kept under its own name in otherMetadata
         * instead of being dropped.
         */
        private void readMetadata(Node metadata, ContentStack stack) {
            for (Node item : metadata.children) {
                String name = item.name;
                if (name.equals("title")) {
                    stack.title = item.text;
                } else if (name.equals("description")) {
                    stack.description = item.text;
                } else if (name.equals("author")) {
                    stack.author = item.text;
                } else if (name.equals("kicker")) {
                    stack.kicker = item.text;
                } else if (name.equals("isAdvertisement")) {
                    stack.isAdvertisement = convertToBoolean(item.text);
                } else if (name.equals("hideFromToc")) {
                    stack.hideFromToc = convertToBoolean(item.text);
                } else if (name.equals("isTrustedContent")) {
                    stack.isTrustedContent = convertToBoolean(item.text);
                } else if (name.equals("hasPhoto")) {
                    stack.hasPhoto = convertToBoolean(item.text);
                } else if (name.equals("hasVideo")) {
                    stack.hasVideo = convertToBoolean(item.text);
                } else if (name.equals("hasAudio")) {
                    stack.hasAudio = convertToBoolean(item.text);
                } else if (name.equals("hasSlideshow")) {
                    stack.hasSlideshow = convertToBoolean(item.text);
                } else if (name.equals("tags")) {
                    // Tags and intents are appended, so several tags blocks accumulate rather than
                    // replace one another.
                    for (Node tag : item.all("tag")) {
                        stack.tags.add(tag.text);
                    }
                } else if (name.equals("intents")) {
                    for (Node intent : item.all("intent")) {
                        stack.intents.add(intent.text);
                    }
                } else {
                    stack.otherMetadata.put(name, item.text);
                }
            }
        }

        /**
         * A rendition without a type is raster, and a missing width or height becomes 0. The
         * source is resolved here, at read time, unlike overlay assets, which keep their raw path
         * until createAsset.
         */
        private AssetRendition readRendition(Node node) {
            AssetRendition rendition = new AssetRendition();
            rendition.type = AssetType.fromString(node.get("type") != null ? node.get("type") : "raster");
            rendition.source = resolve(node.get("source"));
            rendition.size = new Dimension(node.integer("width", 0), node.integer("height", 0));
            rendition.includesOverlays = node.bool("includesOverlays", false);
            rendition.paginated = node.bool("paginated", false);
            return rendition;
        }

        /**
         * Lays the tiles along the layout axis in reading order (right-binding reverses a horizontal
         * article, the first page at the right), and gives each overlay to the tile it starts in.
         */
        private List<Tile> createTiles(List<ContentStackAsset> assets, List<Overlay> overlays, boolean landscape, boolean horizontal) {
            // The first pass lays tiles out in document order along the layout axis, and offset
            // ends as the total length. For example, widths 100, 200 and 300 give reading bounds
            // 0-100, 100-300 and 300-600, and offset 600.
            int count = assets.size();
            boolean reverse = _isRightBinding && horizontal;
            Rect[] readingBounds = new Rect[count];
            int offset = 0;
            for (int i = 0; i < count; i++) {
                Dimension size = assets.get(i).content.size;
                // Only the content rendition's size is used, and the cross axis starts at 0 for
                // every tile.
                readingBounds[i] = horizontal ? new Rect(offset, 0, offset + size.width, size.height)
                        : new Rect(0, offset, size.width, offset + size.height);
                offset += horizontal ? size.width : size.height;
            }

            // The second pass builds tiles in display order i, while tileOf and shift stay indexed
            // by reading position k. This lets overlay assignment work in reading coordinates.
            List<Tile> tiles = new ArrayList<Tile>();
            Tile[] tileOf = new Tile[count];
            int[] shift = new int[count];
            for (int i = 0; i < count; i++) {
                // Right binding walks the tiles from the last page back, so the last page gets
                // display index 0 at the far left.
                int k = reverse ? count - 1 - i : i;
                Rect bounds = new Rect(readingBounds[k]);
                if (reverse) {
                    // Mirrors the tile along x. With the widths above, page 2 moves to 0-300, page
                    // 1 to 300-500 and page 0 to 500-600. Vertical layouts are never reversed, so
                    // the 0 for y is harmless.
                    bounds.offsetTo(offset - readingBounds[k].right, 0);
                }
                ContentStackAsset asset = assets.get(k);
                tileOf[k] = new Tile(i, createAsset(asset.content), bounds, createAsset(asset.thumbnail), createAsset(asset.scrubber));
                // shift is how far the tile moved along x: -300, 200 and 500 in that example, and
                // 0 for every tile when not reversed.
                shift[k] = bounds.left - readingBounds[k].left;
                tiles.add(tileOf[k]);
            }

            // With no tiles there is nowhere to put overlays, so they are left out.
            if (count > 0) {
                for (Overlay overlay : overlays) {
                    // Overlays only reach these lists when they have bounds for this orientation,
                    // so bounds is never null here.
                    Rect bounds = landscape ? overlay.landscapeBounds : overlay.portraitBounds;
                    int k = 0;
                    // Picks the last tile whose start is at or before the overlay's left (or top)
                    // edge, and an edge before the first tile still lands on tile 0. In the
                    // example, left 150 stops at k=1, since the next tile starts at 300.
                    while (k + 1 < count && (horizontal ? readingBounds[k + 1].left <= bounds.left : readingBounds[k + 1].top <= bounds.top)) {
                        k++;
                    }
                    // Moves the overlay's Rect in place by its tile's shift, so 150 becomes 350 in
                    // the example, 50 into the mirrored page 1. Portrait and landscape bounds come
                    // from separate rect() calls, so each orientation is shifted only once.
                    bounds.offset(shift[k], 0);
                    tileOf[k].overlays.add(overlay);
                }
            }
            return tiles;
        }

        /**
         * A null rendition, such as a tile without a thumbnail, gives a null asset.
         */
        private Asset createAsset(AssetRendition rendition) {
            return rendition == null ? null : createAsset(rendition.type, rendition.source, rendition.size);
        }

        /**
         * Overlay asset paths are only resolved now, against the article folder.
         */
        private Asset createAsset(OverlayAsset asset) {
            return asset == null ? null : createAsset(asset.type, resolve(asset.source), asset.size);
        }

        /**
         * PDF assets always use page 0, the file's first page; HTML becomes an HtmlAsset, and any
         * other type becomes a raster asset.
         */
        private Asset createAsset(AssetType type, Uri uri, Dimension size) {
            switch (type) {
                case PDF:
                    return new PdfAsset(uri, 0, size);
                case HTML:
                    return new HtmlAsset(uri, size);
                default:
                    return new RasterAsset(uri, size);
            }
        }

        /**
         * A value with a scheme, such as an http URL, is kept as parsed. Anything else is treated
         * as a path under the article folder and turned into a file URI, so images/a.png becomes a
         * file URI for that file inside _root. Null stays null.
         */
        private Uri resolve(String path) {
            if (path == null) {
                return null;
            }
            Uri uri = Uri.parse(path);
            return uri.getScheme() != null ? uri : Uri.fromFile(new File(_root, path));
        }

        /**
         * Expands each asset element into one entry per orientation it applies to. An element
         * without an orientation yields a portrait entry followed by a landscape entry, keeping
         * document order.
         */
        private List<OverlayAsset> readOverlayAssets(Node overlay) {
            List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
            for (Node node : overlay.all("asset")) {
                for (boolean landscape : new boolean[] { false, true }) {
                    if (node.isFor(landscape)) {
                        OverlayAsset asset = new OverlayAsset();
                        asset.source = node.get("source");
                        asset.size = new Dimension(node.integer("width", 0), node.integer("height", 0));
                        // Without a type attribute, the entry keeps OverlayAsset's own initial
                        // type.
                        if (node.get("type") != null) {
                            asset.type = AssetType.fromString(node.get("type"));
                        }
                        asset.id = node.get("id");
                        asset.tag = node.get("tag");
                        asset.isLandscape = landscape;
                        assets.add(asset);
                    }
                }
            }
            return assets;
        }

        /**
         * Filters by orientation and exact tag. A null tag selects only untagged entries, so a
         * main image must carry no tag to be told apart from tagged thumbnails or states.
         */
        private List<Asset> assets(List<OverlayAsset> assets, boolean landscape, String tag) {
            List<Asset> result = new ArrayList<Asset>();
            for (OverlayAsset asset : assets) {
                if (asset.isLandscape == landscape && (tag == null ? asset.tag == null : tag.equals(asset.tag))) {
                    result.add(createAsset(asset));
                }
            }
            return result;
        }

        /**
         * Returns the first match in document order, or null when the orientation has none.
         */
        private Asset asset(List<OverlayAsset> assets, boolean landscape, String tag) {
            List<Asset> result = assets(assets, landscape, tag);
            return result.isEmpty() ? null : result.get(0);
        }

        /**
         * Ignores orientation: the first entry with the tag is used, which for an element without
         * an orientation is its portrait copy. The tag must not be null.
         */
        private Uri assetUri(List<OverlayAsset> assets, String tag) {
            for (OverlayAsset asset : assets) {
                if (tag.equals(asset.tag)) {
                    return resolve(asset.source);
                }
            }
            return null;
        }

        /**
         * Builds one overlay from its element and adds it to whichever orientation lists its
         * bounds allow. Children of containers and frames come back here recursively with the
         * parent's own lists, so only the document limits how deep nesting goes.
         */
        private void readOverlay(Node node, List<Overlay> portrait, List<Overlay> landscape) {
            String id = node.get("id");
            // A missing bounds element for an orientation leaves that orientation's bounds null,
            // which later keeps the overlay out of that orientation entirely.
            Rect portraitBounds = node.rect("bounds", false);
            Rect landscapeBounds = node.rect("bounds", true);
            // Assets are read once for every type, including types that never use them.
            List<OverlayAsset> assets = readOverlayAssets(node);
            Overlay overlay;

            switch (OverlayType.fromString(node.get("type"))) {
                case IMAGE: {
                    ImageOverlay image = new ImageOverlay(id);
                    // Color.parseColor throws IllegalArgumentException on a value it cannot read,
                    // and that fails the whole article.
                    if (node.get("backgroundColor") != null) {
                        image.backgroundColor = Color.parseColor(node.get("backgroundColor"));
                    }
                    if (node.get("pdfBackgroundColor") != null) {
                        image.pdfBackgroundColor = Color.parseColor(node.get("pdfBackgroundColor"));
                    }
                    if (node.get("scaling") != null) {
                        image.scalingBehavior = ScalingBehavior.fromString(node.get("scaling"));
                    }
                    if (node.get("verticalJustification") != null) {
                        image.verticalJustification = VerticalJustification.fromString(node.get("verticalJustification"));
                    }
                    if (node.get("horizontalJustification") != null) {
                        image.horizontalJustification = HorizontalJustification.fromString(node.get("horizontalJustification"));
                    }
                    // Untagged assets are the image itself, while assets tagged thumbnail are kept
                    // apart as PDF thumbnails.
                    image.portraitAsset = asset(assets, false, null);
                    image.landscapeAsset = asset(assets, true, null);
                    image.portraitPdfThumbnail = asset(assets, false, "thumbnail");
                    image.landscapePdfThumbnail = asset(assets, true, "thumbnail");
                    overlay = image;
                    break;
                }
                case HYPERLINK: {
                    HyperlinkOverlay hyperlink = new HyperlinkOverlay(id);
                    // The hyperlink target is parsed but never resolved, so relative values stay
                    // relative.
                    hyperlink.uri = node.get("uri") != null ? Uri.parse(node.get("uri")) : null;
                    hyperlink.uriDescription = node.get("uriDescription");
                    hyperlink.requestNavigationConfirmation = node.bool("requestConfirmation", false);
                    hyperlink.openInApplication = node.bool("openInApp", false);
                    // Hyperlink state images are stored as resolved URIs rather than Asset
                    // objects, and are looked up regardless of orientation.
                    hyperlink.upStateAssetUri = assetUri(assets, "up");
                    hyperlink.downStateAssetUri = assetUri(assets, "down");
                    overlay = hyperlink;
                    break;
                }
                case BUTTON: {
                    ButtonOverlay button = new ButtonOverlay(id);
                    // Attributes that are not given keep the button's own initial values.
                    button.stateTransitionDuration = node.integer("stateTransitionDuration", button.stateTransitionDuration);
                    button.portraitNormalAsset = asset(assets, false, "normal");
                    button.portraitDownAsset = asset(assets, false, "down");
                    button.portraitDisabledAsset = asset(assets, false, "disabled");
                    button.landscapeNormalAsset = asset(assets, true, "normal");
                    button.landscapeDownAsset = asset(assets, true, "down");
                    button.landscapeSelectedAsset = asset(assets, true, "selected");
                    button.landscapeDisabledAsset = asset(assets, true, "disabled");
                    overlay = button;
                    break;
                }
                case CONTAINER: {
                    // A container is first read into a ContainerOverlay and only turned into a
                    // MultiStateOverlay at the end of this method, after its bounds and bindings
                    // are in place.
                    ContainerOverlay container = new ContainerOverlay(id);
                    if (node.get("layoutPolicy") != null) {
                        container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(node.get("layoutPolicy"));
                    }
                    container.showScrollIndicators = node.bool("showScrollIndicators", container.showScrollIndicators);
                    container.hiddenUntilTriggered = node.bool("hiddenUntilTriggered", container.hiddenUntilTriggered);
                    container.circularViewEnabled = node.bool("circularViewEnabled", container.circularViewEnabled);
                    container.stateTransitionDuration = node.integer("stateTransitionDuration", container.stateTransitionDuration);
                    container.defaultState = node.get("defaultState");
                    // Children are read before the states so that createMultiState can match them
                    // by id. They go into the container's own lists, not the caller's.
                    readChildren(node, container.portraitChildren, container.landscapeChildren);
                    for (Node state : node.all("state")) {
                        String overlays = state.get("overlays");
                        // A state lists child ids separated by whitespace; trimming first stops a
                        // leading space from producing an empty id, so " a  b" gives {a, b}. A
                        // state without an overlays attribute shows no children.
                        container.overlayStates.put(state.get("id"), new HashSet<String>(
                                overlays == null ? new ArrayList<String>() : Arrays.asList(overlays.trim().split("\\s+"))));
                    }
                    // Events are only recorded here; createMultiState later turns change-state
                    // swipe events into a swipe behaviour.
                    for (Node eventNode : node.all("event")) {
                        OverlayEvent event = new OverlayEvent();
                        event.type = OverlayEvent.Type.fromString(eventNode.get("type"));
                        event.handler = OverlayEvent.Handler.fromString(eventNode.get("handler"));
                        event.reverseDirection = eventNode.bool("reverse", false);
                        container.overlayEvents.add(event);
                    }
                    overlay = container;
                    break;
                }
                case SLIDESHOW:
                    // Slideshows add their own overlays and return early, skipping the shared
                    // bounds, bindings and add steps below.
                    readSlideshow(node, portraitBounds, landscapeBounds, assets, portrait, landscape);
                    return;
                case WEBVIEW: {
                    WebviewOverlay webview = new WebviewOverlay(id);
                    // The webview URI is resolved against the article folder when it has no
                    // scheme.
                    webview.uri = resolve(node.get("uri"));
                    webview.autoStart = node.bool("autoStart", false);
                    webview.autoStartDelay = node.integer("autoStartDelay", 0);
                    webview.useTransparentBackground = node.bool("useTransparentBackground", false);
                    webview.userInteractionEnabled = node.bool("userInteractionEnabled", true);
                    webview.scaleContentToFit = node.bool("scaleContentToFit", false);
                    webview.hasSoftBottom = node.bool("hasSoftBottom", false);
                    // Takes the article-wide trust flag read from the metadata.
                    webview.isTrustedContent = _isTrustedContent;
                    overlay = webview;
                    break;
                }
                case VIDEO: {
                    VideoOverlay video = new VideoOverlay(id);
                    video.uri = resolve(node.get("uri"));
                    video.autoStart = node.bool("autoStart", false);
                    video.autoStartDelay = node.integer("autoStartDelay", 0);
                    video.playInContext = node.bool("playInContext", true);
                    video.showControlsByDefault = node.bool("showControlsByDefault", false);
                    video.hideWhenFinishedPlaying = node.bool("hideWhenFinishedPlaying", true);
                    video.allowPause = node.bool("allowPause", true);
                    overlay = video;
                    break;
                }
                case AUDIO: {
                    AudioOverlay audio = new AudioOverlay(id);
                    audio.uri = resolve(node.get("uri"));
                    audio.autoStart = node.bool("autoStart", false);
                    audio.autoStartDelay = node.integer("autoStartDelay", 0);
                    audio.continuePlayingInBackground = node.bool("continuePlayingInBackground", false);
                    // Play and pause can each have several frames, kept in document order.
                    audio.portraitPlayAssets = assets(assets, false, "play");
                    audio.portraitPauseAssets = assets(assets, false, "pause");
                    audio.landscapePlayAssets = assets(assets, true, "play");
                    audio.landscapePauseAssets = assets(assets, true, "pause");
                    overlay = audio;
                    break;
                }
                case SCROLLABLE_FRAME: {
                    ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
                    frame.showScrollIndicators = node.bool("showScrollIndicators", true);
                    frame.allowVerticalScroll = node.bool("allowVerticalScroll", false);
                    frame.allowHorizontalScroll = node.bool("allowHorizontalScroll", false);
                    readChildren(node, frame.portraitChildren, frame.landscapeChildren);
                    // Scrollable bounds and the chunk grid are only built for orientations where
                    // the frame itself has bounds, and they need the children read above.
                    if (portraitBounds != null) {
                        frame.portraitScrollableBounds = scrollableBounds(node, portraitBounds, false);
                        frame.portraitOverlayChunkGrid = chunkGrid(portraitBounds, frame.portraitScrollableBounds, frame.portraitChildren, false);
                    }
                    if (landscapeBounds != null) {
                        frame.landscapeScrollableBounds = scrollableBounds(node, landscapeBounds, true);
                        frame.landscapeOverlayChunkGrid = chunkGrid(landscapeBounds, frame.landscapeScrollableBounds, frame.landscapeChildren, true);
                    }
                    overlay = frame;
                    break;
                }
                case IMAGE_SEQUENCE: {
                    ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
                    // framesPerSecond may be fractional; when missing, it keeps the overlay's
                    // initial rate.
                    sequence.framesPerSecond = node.number("framesPerSecond", sequence.framesPerSecond);
                    sequence.autoStart = node.bool("autoStart", false);
                    sequence.autoStartDelay = node.integer("autoStartDelay", 0);
                    sequence.loopCount = node.integer("loopCount", 0);
                    sequence.circularViewEnabled = node.bool("circularViewEnabled", true);
                    sequence.swipeEnabled = node.bool("swipeEnabled", true);
                    sequence.tapEnabled = node.bool("tapEnabled", true);
                    sequence.autoPlayStopAtLast = node.bool("autoPlayStopAtLast", false);
                    sequence.reverseImageOrder = node.bool("reverseImageOrder", false);
                    sequence.portraitAssets = assets(assets, false, null);
                    sequence.landscapeAssets = assets(assets, true, null);
                    overlay = sequence;
                    break;
                }
                case IMAGE_PAN: {
                    ImagePanOverlay pan = new ImagePanOverlay(id);
                    // The anchor defaults to the centre, 0.5 on each axis.
                    pan.anchorPoint = new PointF(node.number("anchorX", 0.5f), node.number("anchorY", 0.5f));
                    pan.portraitAsset = asset(assets, false, null);
                    pan.landscapeAsset = asset(assets, true, null);
                    // Viewport rects come from viewport elements and are null when absent for that
                    // orientation.
                    pan.portraitInitialViewport = node.rect("viewport", false);
                    pan.landscapeInitialViewport = node.rect("viewport", true);
                    overlay = pan;
                    break;
                }
                case PANORAMA: {
                    PanoramaOverlay panorama = new PanoramaOverlay(id);
                    panorama.upLimit = node.number("upLimit", 0);
                    panorama.downLimit = node.number("downLimit", 0);
                    panorama.leftLimit = node.number("leftLimit", 0);
                    panorama.rightLimit = node.number("rightLimit", 0);
                    panorama.rotX = node.number("rotX", 0);
                    panorama.rotY = node.number("rotY", 0);
                    panorama.initialFieldOfView = node.number("initialFieldOfView", panorama.initialFieldOfView);
                    panorama.minFieldOfView = node.number("minFieldOfView", panorama.minFieldOfView);
                    panorama.maxFieldOfView = node.number("maxFieldOfView", panorama.maxFieldOfView);
                    panorama.useRectilinearFieldOfView = node.bool("useRectilinearFieldOfView", false);
                    // Fills slot i with the asset tagged PANORAMA_FACES[i]; a missing face leaves
                    // that slot null.
                    for (int face = 0; face < PANORAMA_FACES.size(); face++) {
                        panorama.portraitAssets[face] = asset(assets, false, PANORAMA_FACES.get(face));
                        panorama.landscapeAssets[face] = asset(assets, true, PANORAMA_FACES.get(face));
                    }
                    overlay = panorama;
                    break;
                }
                case AD: {
                    AdOverlay ad = new AdOverlay(id);
                    // A missing provider or slot name becomes an empty string rather than null.
                    ad.provider = node.get("provider") != null ? node.get("provider") : "";
                    ad.slotName = node.get("slotName") != null ? node.get("slotName") : "";
                    for (Node keyword : node.all("keyword")) {
                        ad.keywords.add(keyword.text);
                    }
                    for (Node keyword : node.all("blockingKeyword")) {
                        ad.blockingKeywords.add(keyword.text);
                    }
                    for (Node keyValue : node.all("keyValue")) {
                        ad.keyValues.put(keyValue.get("key"), keyValue.get("value"));
                    }
                    overlay = ad;
                    break;
                }
                default:
                    // Types without a case here are logged and skipped along with all their
                    // children, and reading carries on with the next overlay.
                    DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping overlay %s of type %s", id, node.get("type"));
                    return;
            }

            // Applies to every built overlay. For a container these values are then copied across
            // in createMultiState, so this step must come first.
            overlay.portraitBounds = portraitBounds;
            overlay.landscapeBounds = landscapeBounds;
            overlay.contentDescriptionForAutomation = node.get("contentDescription");
            // Bindings are only read for bindable overlay types; other types ignore binding and
            // match children.
            if (overlay instanceof BindableOverlay) {
                readBindings(node, ((BindableOverlay) overlay).bindings);
            }
            if (overlay instanceof ContainerOverlay) {
                overlay = createMultiState((ContainerOverlay) overlay);
            }
            // The overlay goes into each orientation list for which it has bounds; with neither,
            // it is dropped.
            add(overlay, portrait, landscape);
        }

        /**
         * An overlay present in both orientations is the same object in both lists, holding
         * separate bounds for each.
         */
        private void add(Overlay overlay, List<Overlay> portrait, List<Overlay> landscape) {
            if (overlay.portraitBounds != null) {
                portrait.add(overlay);
            }
            if (overlay.landscapeBounds != null) {
                landscape.add(overlay);
            }
        }

        /**
         * Reads the overlay elements of every children element, in document order, into the given
         * lists. Their bounds stay relative to the parent and never pass through createTiles.
         */
        private void readChildren(Node node, List<Overlay> portrait, List<Overlay> landscape) {
            for (Node children : node.all("children")) {
                for (Node child : children.all("overlay")) {
                    readOverlay(child, portrait, landscape);
                }
            }
        }

        /**
         * Defaults to the frame's own size at origin 0,0, so the content fits without scrolling.
         */
        private Rect scrollableBounds(Node node, Rect frameBounds, boolean landscape) {
            Rect bounds = node.rect("scrollableBounds", landscape);
            return bounds != null ? bounds : new Rect(0, 0, frameBounds.width(), frameBounds.height());
        }

        /**
         * Splits the scrollable content into frame-sized chunks, [column][row], each listing the
         * children that reach into it.
         */
        private Overlay[][][] chunkGrid(Rect frameBounds, Rect scrollableBounds, List<Overlay> children, boolean landscape) {
            // Chunks are frame-sized: a 300x200 frame over scrollable bounds 700 wide and 200 high
            // gives ceil(700/300) = 3 columns and 1 row.
            int width = frameBounds.width();
            int height = frameBounds.height();
            // There is always at least one column and one row, even for empty scrollable bounds.
            int columns = Math.max(1, (int) Math.ceil(scrollableBounds.width() / (double) width));
            int rows = Math.max(1, (int) Math.ceil(scrollableBounds.height() / (double) height));
            Overlay[][][] grid = new Overlay[columns][rows][];
            for (int column = 0; column < columns; column++) {
                for (int row = 0; row < rows; row++) {
                    int left = scrollableBounds.left + column * width;
                    int top = scrollableBounds.top + row * height;
                    // Chunks start at the scrollable bounds' origin, so in that example the third
                    // column spans x 600 to 900, past the content edge at 700.
                    Rect chunk = new Rect(left, top, left + width, top + height);
                    List<Overlay> inChunk = new ArrayList<Overlay>();
                    for (Overlay child : children) {
                        // Rect.intersects needs a real overlap: a child ending exactly at x 300 is
                        // not in column 1, while one spanning 250 to 350 is listed in both column
                        // 0 and column 1.
                        if (Rect.intersects(chunk, landscape ? child.landscapeBounds : child.portraitBounds)) {
                            inChunk.add(child);
                        }
                    }
                    // Each cell is an array, empty when no child reaches it.
                    grid[column][row] = inChunk.toArray(new Overlay[inChunk.size()]);
                }
            }
            return grid;
        }

        /**
         * Converts a fully read container, copying its bounds, description and bindings, so it
         * must run after those are set. Children are not copied directly; they reach the result
         * only through the states that list their ids.
         */
        private MultiStateOverlay createMultiState(ContainerOverlay container) {
            MultiStateOverlay multiState = new MultiStateOverlay(container.id);
            multiState.portraitBounds = container.portraitBounds;
            multiState.landscapeBounds = container.landscapeBounds;
            multiState.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            multiState.bindings.addAll(container.bindings);
            multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
            multiState.circularViewEnabled = container.circularViewEnabled;
            multiState.stateTransitionDuration = container.stateTransitionDuration;
            // One State is made per declared state. A child can belong to several states, an id
            // naming no child is ignored, and a child named by no state never shows.
            for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
                MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
                for (Overlay child : container.portraitChildren) {
                    if (entry.getValue().contains(child.id)) {
                        state.portraitChildren.add(child);
                    }
                }
                for (Overlay child : container.landscapeChildren) {
                    if (entry.getValue().contains(child.id)) {
                        state.landscapeChildren.add(child);
                    }
                }
                multiState.states.put(state.id, state);
            }
            // An explicit defaultState is looked up by name. Without one, the first state in
            // iteration order is used, and with no states at all the default is null.
            multiState.defaultState = container.defaultState != null ? multiState.states.get(container.defaultState)
                    : multiState.states.isEmpty() ? null : multiState.states.values().iterator().next();
            // Only change-state events matter, and a later one overrides an earlier one. Any type
            // other than a horizontal swipe is treated as vertical.
            for (OverlayEvent event : container.overlayEvents) {
                if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
                    if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                        multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                                : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                    } else {
                        multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE
                                : MultiStateOverlay.SwipeBehavior.VERTICAL;
                    }
                }
            }
            return multiState;
        }

        /**
         * Reads the display area and the slide buttons for one orientation. Button rects stay
         * relative to the slideshow until addSlideButtons offsets them.
         */
        private SlideshowOverlay.Layout readSlideshowLayout(Node node, boolean landscape) {
            SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
            layout.displayBounds = node.rect("displayBounds", landscape);
            layout.buttons = new ArrayList<SlideshowOverlay.Button>();
            for (Node buttonNode : node.all("button")) {
                if (buttonNode.isFor(landscape)) {
                    SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                    button.defaultId = buttonNode.get("default");
                    button.selectedId = buttonNode.get("selected");
                    button.targetId = buttonNode.get("target");
                    button.stopEnabled = buttonNode.bool("stopEnabled", false);
                    button.bounds = buttonNode.rect();
                    layout.buttons.add(button);
                }
            }
            return layout;
        }

        /**
         * Slides are keyed by asset id in document order. A repeated id replaces the asset but
         * keeps its first position, because LinkedHashMap keeps insertion order on re-insertion.
         */
        private LinkedHashMap<String, Asset> slideshowAssets(List<OverlayAsset> assets, boolean landscape) {
            LinkedHashMap<String, Asset> result = new LinkedHashMap<String, Asset>();
            for (OverlayAsset asset : assets) {
                if (asset.isLandscape == landscape) {
                    result.put(asset.id, createAsset(asset));
                }
            }
            return result;
        }

        /**
         * A slideshow becomes a multi-state overlay with one image state per slide, plus one button
         * overlay beside it per slide button, selecting that slide and showing as selected while it is
         * the current state.
         */
        private void readSlideshow(Node node, Rect portraitBounds, Rect landscapeBounds, List<OverlayAsset> assets,
                List<Overlay> portrait, List<Overlay> landscape) {
            // The SlideshowOverlay only gathers settings, with its own initial values as defaults;
            // it is never added to the lists itself.
            SlideshowOverlay slideshow = new SlideshowOverlay(node.get("id"));
            slideshow.portraitBounds = portraitBounds;
            slideshow.landscapeBounds = landscapeBounds;
            slideshow.portraitLayout = readSlideshowLayout(node, false);
            slideshow.landscapeLayout = readSlideshowLayout(node, true);
            slideshow.portraitAssets = slideshowAssets(assets, false);
            slideshow.landscapeAssets = slideshowAssets(assets, true);
            slideshow.crossFadeImages = node.bool("crossFadeImages", slideshow.crossFadeImages);
            slideshow.crossFadeImageDelay = node.number("crossFadeImageDelay", slideshow.crossFadeImageDelay);
            slideshow.defaultSelected = node.bool("defaultSelected", slideshow.defaultSelected);
            slideshow.autoStart = node.bool("autoStart", slideshow.autoStart);
            slideshow.autoStartDelay = node.number("autoStartDelay", slideshow.autoStartDelay);
            slideshow.loopCount = node.integer("loopCount", slideshow.loopCount);
            slideshow.reverseImageOrder = node.bool("reverseImageOrder", slideshow.reverseImageOrder);
            slideshow.tapEnabled = node.bool("tapEnabled", slideshow.tapEnabled);
            slideshow.swipeEnabled = node.bool("swipeEnabled", slideshow.swipeEnabled);
            slideshow.swipeStop = node.bool("swipeStop", slideshow.swipeStop);
            slideshow.autoTransitionDuration = node.number("autoTransitionDuration", slideshow.autoTransitionDuration);
            slideshow.autoPlayStopAtLast = node.bool("autoPlayStopAtLast", slideshow.autoPlayStopAtLast);

            // The visible result is this multi-state overlay, which takes the slideshow's id so
            // that actions targeting the slideshow reach it.
            MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
            multiState.portraitBounds = portraitBounds;
            multiState.landscapeBounds = landscapeBounds;
            multiState.contentDescriptionForAutomation = node.get("contentDescription");
            // The cross-fade delay is in seconds, so 0.5 becomes a 500 ms transition; without
            // cross-fading, transitions take 0 ms.
            multiState.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
            // Any non-zero loopCount lets the states wrap around.
            multiState.circularViewEnabled = slideshow.loopCount != 0;
            // A slideshow that is not selected by default stays hidden until something triggers
            // it.
            multiState.hiddenUntilTriggered = !slideshow.defaultSelected;
            multiState.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
            // Portrait slides are added first, so a slide present in both orientations gets its
            // state in portrait order, and landscape-only slides are appended after.
            addSlides(multiState, slideshow, false);
            addSlides(multiState, slideshow, true);
            // The first state the map's values yield becomes the default; it is null when no
            // slides were added.
            multiState.defaultState = multiState.states.isEmpty() ? null : multiState.states.values().iterator().next();

            // Tapping advances one state forward.
            if (slideshow.tapEnabled) {
                OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                tap.action = new NextStateOverlayAction(true);
                multiState.bindings.add(tap);
            }
            if (slideshow.autoStart) {
                PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
                // The per-slide time in seconds becomes milliseconds: 2.5 gives a 2500 ms delay
                // between slides.
                play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
                play.stopAtEnd = slideshow.autoPlayStopAtLast;
                play.stateTransitionDurationInMs = multiState.stateTransitionDuration;
                play.loopCount = slideshow.loopCount;
                OnEventOverlayBinding start = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
                start.action = play;
                // A start delay of 1.2 s becomes a 1200 ms sleep run in sequence before play. A
                // delay of 0 or less starts playing as soon as the slideshow enters view.
                if (slideshow.autoStartDelay > 0) {
                    SleepOverlayAction sleep = new SleepOverlayAction();
                    sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
                    start.action = group(OverlayActionGroup.Type.SEQUENCE, sleep, play);
                }
                multiState.bindings.add(start);
            }
            // The multi-state overlay is added before its buttons, so the buttons follow it in
            // each list.
            add(multiState, portrait, landscape);

            // Keyed by target slide, so the portrait and landscape entries for one slide share a
            // single ButtonOverlay carrying both orientations' bounds.
            LinkedHashMap<String, ButtonOverlay> buttons = new LinkedHashMap<String, ButtonOverlay>();
            addSlideButtons(buttons, slideshow, false);
            addSlideButtons(buttons, slideshow, true);
            for (ButtonOverlay button : buttons.values()) {
                add(button, portrait, landscape);
            }
        }

        /**
         * Collects every image id used as a button's default or selected image in either
         * orientation; these ids are excluded from the slides in both orientations. A button
         * missing one of those attributes adds null.
         */
        private Set<String> buttonImageIds(SlideshowOverlay slideshow) {
            Set<String> ids = new HashSet<String>();
            for (SlideshowOverlay.Layout layout : new SlideshowOverlay.Layout[] { slideshow.portraitLayout, slideshow.landscapeLayout }) {
                for (SlideshowOverlay.Button button : layout.buttons) {
                    ids.add(button.defaultId);
                    ids.add(button.selectedId);
                }
            }
            return ids;
        }

        /**
         * Each remaining slide becomes an ImageOverlay, filling the display area, inside the state
         * named after its asset id.
         */
        private void addSlides(MultiStateOverlay multiState, SlideshowOverlay slideshow, boolean landscape) {
            Rect bounds = landscape ? slideshow.landscapeBounds : slideshow.portraitBounds;
            // No slideshow bounds in this orientation means no slides for it.
            if (bounds == null) {
                return;
            }
            SlideshowOverlay.Layout layout = landscape ? slideshow.landscapeLayout : slideshow.portraitLayout;
            // Without displayBounds, each slide covers the whole overlay, starting at 0,0 in
            // overlay coordinates.
            Rect display = layout.displayBounds != null ? layout.displayBounds : new Rect(0, 0, bounds.width(), bounds.height());
            Set<String> buttonImages = buttonImageIds(slideshow);
            List<Map.Entry<String, Asset>> slides = new ArrayList<Map.Entry<String, Asset>>(
                    (landscape ? slideshow.landscapeAssets : slideshow.portraitAssets).entrySet());
            // Reversal happens before states are created, so it also sets the order in which
            // states are added.
            if (slideshow.reverseImageOrder) {
                Collections.reverse(slides);
            }
            for (Map.Entry<String, Asset> slide : slides) {
                if (buttonImages.contains(slide.getKey())) {
                    continue;
                }
                // A state already created for the other orientation is reused, so one state holds
                // both orientations' images for that slide.
                MultiStateOverlay.State state = multiState.states.get(slide.getKey());
                if (state == null) {
                    state = new MultiStateOverlay.State(slide.getKey(), multiState);
                    multiState.states.put(state.id, state);
                }
                // Child ids join the slideshow id and the slide id, so show and s1 give show-s1.
                ImageOverlay image = new ImageOverlay(slideshow.id + "-" + slide.getKey());
                if (landscape) {
                    // Each image gets its own copy of the display rect, so no two images share one
                    // Rect instance.
                    image.landscapeBounds = new Rect(display);
                    image.landscapeAsset = slide.getValue();
                    state.landscapeChildren.add(image);
                } else {
                    image.portraitBounds = new Rect(display);
                    image.portraitAsset = slide.getValue();
                    state.portraitChildren.add(image);
                }
            }
        }

        /**
         * Creates or completes the button for each slide button in this orientation; nothing
         * happens when the slideshow has no bounds here.
         */
        private void addSlideButtons(Map<String, ButtonOverlay> buttons, SlideshowOverlay slideshow, boolean landscape) {
            Rect bounds = landscape ? slideshow.landscapeBounds : slideshow.portraitBounds;
            if (bounds == null) {
                return;
            }
            Map<String, Asset> images = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
            for (SlideshowOverlay.Button slideButton : (landscape ? slideshow.landscapeLayout : slideshow.portraitLayout).buttons) {
                ButtonOverlay button = buttons.get(slideButton.targetId);
                if (button == null) {
                    // Button ids follow the pattern slideshow id, then -button-, then target, for
                    // example show-button-s2.
                    button = new ButtonOverlay(slideshow.id + "-button-" + slideButton.targetId);
                    ChangeStateOverlayAction change = new ChangeStateOverlayAction();
                    change.target = slideshow.id;
                    change.state = slideButton.targetId;
                    OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                    click.action = change;
                    // With stopEnabled, a click stops playback and changes the state in parallel,
                    // rather than only changing the state.
                    if (slideButton.stopEnabled) {
                        StopOverlayAction stop = new StopOverlayAction();
                        stop.target = slideshow.id;
                        click.action = group(OverlayActionGroup.Type.PARALLEL, stop, change);
                    }
                    // Keeps the button's selected attribute in step with the slideshow: true while
                    // its state equals the target slide, false otherwise.
                    MatchOverlayBinding selected = new MatchOverlayBinding();
                    selected.target = slideshow.id;
                    selected.attributeToMatch = "state";
                    selected.valueToMatch = slideButton.targetId;
                    selected.attributeToSet = "selected";
                    selected.valueToSetIfMatch = "true";
                    selected.valueToSetIfNoMatch = "false";
                    button.bindings.add(click);
                    button.bindings.add(selected);
                    buttons.put(slideButton.targetId, button);
                }
                // Slide button rects are relative to the slideshow: (10,5)-(60,25) on a slideshow
                // at left 100, top 200 becomes (110,205)-(160,225).
                Rect buttonBounds = new Rect(slideButton.bounds);
                buttonBounds.offset(bounds.left, bounds.top);
                if (landscape) {
                    button.landscapeBounds = buttonBounds;
                    // Images come from this orientation's slide assets by id; an id with no asset
                    // leaves that state image null.
                    button.landscapeNormalAsset = images.get(slideButton.defaultId);
                    button.landscapeDownAsset = images.get(slideButton.selectedId);
                    button.landscapeSelectedAsset = button.landscapeDownAsset;
                } else {
                    button.portraitBounds = buttonBounds;
                    button.portraitNormalAsset = images.get(slideButton.defaultId);
                    button.portraitDownAsset = images.get(slideButton.selectedId);
                }
            }
        }

        /**
         * Copies the actions into a new mutable list in the given order, which is the run order
         * for SEQUENCE groups.
         */
        private OverlayActionGroup group(OverlayActionGroup.Type type, BaseOverlayAction... actions) {
            OverlayActionGroup group = new OverlayActionGroup(type);
            group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(actions));
            return group;
        }

        /**
         * Reads binding and match children in document order. A binding uses only its first child
         * element as its action and gets a null action when it has none.
         */
        private void readBindings(Node node, List<IOverlayBinding> bindings) {
            for (Node child : node.children) {
                if (child.name.equals("binding")) {
                    OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(child.get("event")));
                    binding.target = child.get("target");
                    binding.action = child.children.isEmpty() ? null : readAction(child.children.get(0));
                    bindings.add(binding);
                } else if (child.name.equals("match")) {
                    MatchOverlayBinding match = new MatchOverlayBinding();
                    match.target = child.get("target");
                    match.attributeToMatch = child.get("attribute");
                    match.valueToMatch = child.get("value");
                    match.attributeToSet = child.get("set");
                    match.valueToSetIfMatch = child.get("ifMatch");
                    match.valueToSetIfNoMatch = child.get("ifNoMatch");
                    bindings.add(match);
                }
            }
        }

        /**
         * A group recurses into all its children, each of which must itself be an action or a
         * group. The group's loopCount defaults to 1, and its target is left unset.
         */
        private BaseOverlayAction readAction(Node node) {
            if (node.name.equals("group")) {
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(node.get("type")));
                group.actions = new ArrayList<BaseOverlayAction>();
                for (Node child : node.children) {
                    group.actions.add(readAction(child));
                }
                group.loopCount = node.integer("loopCount", 1);
                return group;
            }
            // A missing type becomes the empty string, which matches no branch and ends in the
            // IllegalArgumentException below.
            String type = node.get("type") != null ? node.get("type") : "";
            OverlayAction action;
            if (type.equals("changeState")) {
                ChangeStateOverlayAction change = new ChangeStateOverlayAction();
                change.state = node.get("state");
                action = change;
            } else if (type.equals("nextState") || type.equals("previousState")) {
                // previousState shares the class with nextState; the constructor flag gives the
                // direction.
                NextStateOverlayAction next = new NextStateOverlayAction(type.equals("nextState"));
                next.stopAtEnd = node.bool("stopAtEnd", false);
                action = next;
            } else if (type.equals("playSlideshow")) {
                PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
                play.stopAtEnd = node.bool("stopAtEnd", false);
                // Without a delay attribute, the action keeps its own initial delay.
                play.delayInMs = node.integer("delay", play.delayInMs);
                play.reverseDirection = node.bool("reverse", false);
                play.toggle = node.bool("toggle", false);
                play.stateTransitionDurationInMs = node.integer("transitionDuration", 0);
                action = play;
            } else if (type.equals("start")) {
                StartOverlayAction start = new StartOverlayAction();
                start.stopAtEnd = node.bool("stopAtEnd", false);
                action = start;
            } else if (type.equals("stop")) {
                action = new StopOverlayAction();
            } else if (type.equals("pause")) {
                action = new PauseOverlayAction();
            } else if (type.equals("reset")) {
                action = new ResetOverlayAction();
            } else if (type.equals("sleep")) {
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.timeInMs = node.integer("time", 0);
                action = sleep;
            } else if (type.equals("openLink")) {
                // The link URI is parsed but not resolved, so relative links are passed on
                // unchanged.
                action = new OpenLinkAction(node.get("uri") != null ? Uri.parse(node.get("uri")) : null,
                        node.bool("requestConfirmation", false), node.bool("openInApp", false));
            } else if (type.equals("setProperty")) {
                SetPropertyOverlayAction set = new SetPropertyOverlayAction();
                set.propertyName = node.get("name");
                set.propertyValue = node.get("value");
                action = set;
            } else {
                // An unknown type aborts the whole article, because readArticleFolioXml turns this
                // exception into a FolioReaderException.
                throw new IllegalArgumentException("Unknown action type " + type);
            }
            // Every non-group action gets a target and a loopCount, with loopCount defaulting to
            // 1.
            action.target = node.get("target");
            action.loopCount = node.integer("loopCount", 1);
            return action;
        }
    }
}
