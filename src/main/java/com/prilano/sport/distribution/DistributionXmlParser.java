/*
 * Turns the fulfillment server's XML answers into folio descriptors, entitlement answers, booleans
 * and tickets. Each public method checks the root element through start and reads with a pull
 * parser. Any failure, runtime ones included, is wrapped in DistributionParserException, and the
 * stream passed in is always closed. readFolio is shared by folio lists, single folios and
 * entitlement answers; it consumes one folio element up to its end tag, so callers can loop over
 * siblings.
 */
package com.prilano.sport.distribution;

import com.google.common.base.Strings;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.model.DistributionState;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.model.vo.DownloadPriority;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.model.vo.SectionDescriptor;
import com.prilano.sport.utils.BaseXmlParser;
import com.prilano.sport.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the fulfillment server's answers. The protocol (this project's own, served by
 * stubs/server/localserver/LocalServer.java): requests carry form parameters (GET, POST where marked), answers
 * are XML; a refusal is a 4xx with {@code <error><httpStatus/><errorCode/><errorMessage/></error>}.
 * <pre>
 * {FulfillmentOrigin}/signIn (POST) emailAddress password deviceId
 *     -> &lt;response>&lt;ticket>T&lt;/ticket>&lt;isLoggedIn>true&lt;/isLoggedIn>&lt;/response>; 401 wrong credentials
 * {FulfillmentOrigin}/folios accountId ticket deviceId [renditions=WxH,...] [productId], If-Modified-Since
 *     -> &lt;folios>&lt;folio .../>...&lt;/folios> with Last-Modified; 304 unchanged; 401 INVALID_TICKET
 *        (an empty accountId lists the folios of the ticket's user)
 * {FulfillmentOrigin}/downloadAllowed accountId  -> &lt;downloadAllowed>true|false&lt;/downloadAllowed>
 * {FulfillmentOrigin}/verifyEntitlement folioId productId ticket deviceId
 *     -> &lt;entitlement nonce="N">&lt;folio .../>&lt;/entitlement>; 403 not entitled
 * {FulfillmentOrigin}/manifest folioId version   -> the &lt;folio> with its parts
 * {FulfillmentOrigin}/metadata folioId           -> the &lt;folio> without parts
 * {FulfillmentOrigin}/downloadComplete (POST) folioId nonce -> &lt;downloadComplete>true&lt;/downloadComplete>
 * {FulfillmentEdge}/parts/{folioId}/{partId}.zip version ticket, Range: bytes=N-
 *     -> 200/206 application/vnd.adobe.article+zip
 * {ExplodedContentService}/previews/{folioId}/{previewVersion}/{portrait|landscape}.png -> image/png
 * </pre>
 * A folio: {@code <folio id issueId productId magazineTitle folioNumber description filter date(ISO 8601)
 * free price orientation(always|portrait|landscape) targetDimensions(WxH) rightBinding formatVersion
 * targetViewerVersion state(production|test|disabled) version previewVersion downloadSize>}, with
 * parts {@code <section name version/>} and {@code <article id index section version size
 * uncompressedSize md5 priority(low|medium|high)/>} (no index: a part that is not an article).
 */
@Singleton
public class DistributionXmlParser extends BaseXmlParser {

    /**
     * Holds no state, so one instance serves all calls.
     */
    @Inject
    public DistributionXmlParser() {
    }

    public List<FolioDescriptor> parseFolios(InputStream in) throws DistributionParserException {
        List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
        try {
            XmlPullParser parser = start(in, "folios");
            // Each pass reads one child, and readFolio leaves the parser on that child's end tag,
            // so the first END_TAG this loop sees is </folios>. An empty <folios/> yields an empty
            // list.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Every child element is read as a folio; a child with another name fails
                    // require in readFolio and fails the whole list.
                    folios.add(readFolio(parser));
                }
            }
        } catch (Exception e) {
            // Catching Exception also turns a number format error, caused by a missing numeric
            // attribute, into a parser exception.
            throw new DistributionParserException(e);
        } finally {
            close(in);
        }
        return folios;
    }

    public FolioDescriptor parseFolio(InputStream in) throws DistributionParserException {
        try {
            // The root must itself be the folio element.
            return readFolio(start(in, "folio"));
        } catch (Exception e) {
            throw new DistributionParserException(e);
        } finally {
            close(in);
        }
    }

    public EntitlementVerificationResponse parseEntitlementVerification(InputStream in) throws DistributionParserException {
        EntitlementVerificationResponse response = new EntitlementVerificationResponse();
        try {
            XmlPullParser parser = start(in, "entitlement");
            // The nonce is read while the parser still sits on the root start tag, because the
            // root's attributes are no longer available after next().
            response.downloadCompleteNonce = parser.getAttributeValue(null, "nonce");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // If several folios appear, the last one wins.
                    response.folioDescriptor = readFolio(parser);
                }
            }
        } catch (Exception e) {
            throw new DistributionParserException(e);
        } finally {
            close(in);
        }
        // Checked after the stream is closed; an empty nonce counts as missing, since
        // sendDownloadComplete would have nothing to hand back.
        if (response.folioDescriptor == null || Strings.isNullOrEmpty(response.downloadCompleteNonce)) {
            throw new DistributionParserException("Entitlement answer without folio or nonce");
        }
        return response;
    }

    /** The text of a root element holding true or false, e.g. downloadAllowed. */
    public boolean parseBoolean(InputStream in, String rootName) throws DistributionParserException {
        try {
            // A root named differently from rootName fails require in start, so it comes out as an
            // exception, not as false.
            return readTextAsBoolean(start(in, rootName));
        } catch (Exception e) {
            throw new DistributionParserException(e);
        } finally {
            close(in);
        }
    }

    /** The ticket of a sign-in answer, or null when it is not a signed-in user's. */
    public String parseTicket(InputStream in) throws DistributionParserException {
        String ticket = null;
        boolean isLoggedIn = false;
        try {
            // Children may come in any order, and unknown ones are skipped.
            XmlPullParser parser = start(in, "response");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("ticket")) {
                    ticket = readXmlText(parser);
                } else if (parser.getName().equals("isLoggedIn")) {
                    isLoggedIn = readTextAsBoolean(parser);
                } else {
                    skipTag(parser);
                }
            }
        } catch (Exception e) {
            throw new DistributionParserException(e);
        } finally {
            close(in);
        }
        // A ticket from an answer that is not signed in is dropped, so DistributionService treats
        // it as a failed sign-in.
        return isLoggedIn ? ticket : null;
    }

    private static XmlPullParser start(InputStream in, String rootName) throws XmlPullParserException, IOException {
        XmlPullParser parser = createParser(in);
        // nextTag moves past the XML declaration and any whitespace to the first tag; require then
        // throws if that tag is not rootName.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, rootName);
        return parser;
    }

    private static FolioDescriptor readFolio(XmlPullParser parser)
            throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, null, "folio");
        FolioDescriptor folio = new FolioDescriptor();
        folio.id = parser.getAttributeValue(null, "id");
        folio.issueId = parser.getAttributeValue(null, "issueId");
        folio.productId = parser.getAttributeValue(null, "productId");
        folio.magazineTitle = parser.getAttributeValue(null, "magazineTitle");
        folio.folioNumber = parser.getAttributeValue(null, "folioNumber");
        folio.description = parser.getAttributeValue(null, "description");
        folio.filter = parser.getAttributeValue(null, "filter");
        folio.date = parseDateString(parser.getAttributeValue(null, "date"));
        // Boolean.valueOf returns false for a missing or non-true value, so free and rightBinding
        // default to false.
        folio.isFree = Boolean.valueOf(parser.getAttributeValue(null, "free"));
        folio.price = parser.getAttributeValue(null, "price");
        folio.orientation = SupportedOrientations.fromString(parser.getAttributeValue(null, "orientation"));
        folio.targetDimensions = TargetDimension.fromString(parser.getAttributeValue(null, "targetDimensions"));
        folio.isRightBinding = Boolean.valueOf(parser.getAttributeValue(null, "rightBinding"));
        folio.formatVersion = Version.fromString(parser.getAttributeValue(null, "formatVersion"));
        folio.targetViewerVersion = Version.fromString(parser.getAttributeValue(null, "targetViewerVersion"));
        folio.distributionState = DistributionState.fromString(parser.getAttributeValue(null, "state"));
        // version, previewVersion and downloadSize are required: Integer.valueOf and Long.valueOf
        // throw on a missing attribute, which fails the whole answer.
        folio.serverVersion = Integer.valueOf(parser.getAttributeValue(null, "version"));
        folio.portraitPreviewVersion = Integer.valueOf(parser.getAttributeValue(null, "previewVersion"));
        // A single previewVersion serves both orientations, so both preview URLs share it.
        folio.landscapePreviewVersion = folio.portraitPreviewVersion;
        folio.downloadSize = Long.valueOf(parser.getAttributeValue(null, "downloadSize"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("section")) {
                SectionDescriptor section = new SectionDescriptor();
                section.name = parser.getAttributeValue(null, "name");
                section.serverVersion = Integer.valueOf(parser.getAttributeValue(null, "version"));
                folio.sectionDescriptors.add(section);
            } else if (parser.getName().equals("article")) {
                ArticleDescriptor article = new ArticleDescriptor();
                article.id = parser.getAttributeValue(null, "id");
                String index = parser.getAttributeValue(null, "index");
                // A missing index leaves null, marking a part that is not an article.
                article.index = index != null ? Integer.valueOf(index) : null;
                article.section = parser.getAttributeValue(null, "section");
                article.serverVersion = Integer.valueOf(parser.getAttributeValue(null, "version"));
                article.downloadSize = Long.valueOf(parser.getAttributeValue(null, "size"));
                article.uncompressedSize = Long.valueOf(parser.getAttributeValue(null, "uncompressedSize"));
                article.md5 = parser.getAttributeValue(null, "md5");
                article.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "priority"));
                folio.articleDescriptors.add(article);
            }
            // Called for every child, known or not, so the whole subtree is consumed and the
            // loop's next END_TAG is the folio's own.
            skipTag(parser);
        }
        return folio;
    }

    /**
     * Null-safe; a failure to close is ignored, since the result has already been read or the
     * failure already thrown.
     */
    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
