/*
 * Checks that the distribution parser turns the local test server's catalogue and entitlement
 * answers into descriptors, and that truncated, incomplete or refused answers end in
 * DistributionParserException. fetch requests a path under /fulfillment/ and hands back the whole
 * body buffered in memory, so parsing never touches the open connection. The parser is taken from
 * the DistributionService that the FreshApp rule's app provides, and catalogue results feed the
 * entitlement request through the folio id.
 */
package com.prilano.sport.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilano.sport.FreshApp;
import com.prilano.sport.TestServer;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.model.vo.DownloadPriority;
import com.prilano.sport.model.vo.FolioDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistributionXmlParserTest {
    @Rule
    public final FreshApp app = new FreshApp();
    private static DistributionXmlParser parser() {
        // Reads the service's _parser field instead of building a parser, so the test covers the
        // instance the service itself uses.
        return FreshApp.get(DistributionService.class)._parser;
    }

    /** The local server's answer body, error bodies included. */
    private static InputStream fetch(String request) throws Exception {
        TestServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + TestServer.port() + "/fulfillment/" + request).openConnection();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above and exposes
        // those bodies only through getErrorStream, so choosing by code lets refusal bodies reach
        // the parser.
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // Copying every byte first makes the returned stream independent of the connection.
        return new ByteArrayInputStream(body.readAllBytes());
    }

    @Test
    public void catalogueAndEntitlementAnswersAreRead() throws Exception {
        // The server must list the free sample first and the priced folio second, since the
        // assertions below index by position.
        List<FolioDescriptor> folios = parser().parseFolios(fetch("folios?accountId=prilanosport"));
        assertEquals(2, folios.size());
        FolioDescriptor free = folios.get(0);
        FolioDescriptor priced = folios.get(1);
        assertEquals("com.prilano.sport.sample1", free.productId);
        assertTrue(free.isFree);
        assertEquals(1401580800000L, priced.date.getTime());
        assertFalse(priced.isFree);
        assertEquals("$1.99", priced.price);
        assertEquals(1, free.sectionDescriptors.size());
        ArticleDescriptor first = free.articleDescriptors.get(0);
        // Joins id, index, section and priority so that one assertion checks all four fields of
        // the first article.
        assertEquals("raster/0/main/HIGH", first.id + "/" + first.index + "/" + first.section + "/" + first.downloadPriority.name());
        assertEquals(DownloadPriority.MEDIUM, free.articleDescriptors.get(2).downloadPriority);
        assertEquals("html", free.articleDescriptors.get(2).id);
        // Checks only the shape, 32 lowercase hex digits and a positive size, so the stub content
        // can change without breaking the test.
        assertTrue(first.md5.matches("[0-9a-f]{32}") && first.downloadSize > 0);

        // Uses the id read from the catalogue, so the entitlement answer must name that same
        // folio.
        EntitlementVerificationResponse verified = parser().parseEntitlementVerification(fetch("verifyEntitlement?folioId=" + free.id));
        assertFalse(verified.downloadCompleteNonce.isEmpty());
        assertEquals(free.id, verified.folioDescriptor.id);
    }

    @Test
    public void refusalsAndBrokenAnswersAreDistributionParserExceptions() throws Exception {
        // Three bodies: cut-off XML, an entitlement with no nonce or folio, and a folio whose
        // version is the non-numeric "one"; each must throw rather than give a partial result.
        String[] broken = {"<entitlement><folio id=\"f\"", "<entitlement/>",
            "<entitlement nonce=\"n\"><folio id=\"f\" version=\"one\" previewVersion=\"1\" downloadSize=\"1\"/></entitlement>"};
        for (String xml : broken) {
            try {
                parser().parseEntitlementVerification(new ByteArrayInputStream(xml.getBytes()));
                fail(xml);
            } catch (DistributionParserException expected) {
            }
        }
        try {
            // The server answers sample2 with a refusal that fetch still passes on as a body, and
            // the parser must reject it rather than read it as an entitlement.
            parser().parseEntitlementVerification(fetch("verifyEntitlement?folioId=sample2"));
            fail("refusal read as an entitlement");
        } catch (DistributionParserException expected) {
        }
    }
}
