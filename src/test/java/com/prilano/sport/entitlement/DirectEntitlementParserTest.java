/*
 * Checks that DirectEntitlementParser reads a sign-in result: the httpResponseCode attribute as an
 * int, the token from authToken, and on refusal the errorCode attribute with no token. A result
 * that lacks httpResponseCode must raise DirectEntitlementParserException.
 */
package com.prilano.sport.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prilano.sport.FreshApp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectEntitlementParserTest {
    @Rule
    public final FreshApp app = new FreshApp();

    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void signInAnswerGivesTokenAndErrorAnswerItsCode() throws Exception {
        // Built directly rather than fetched from the app, since the parser needs nothing from it
        // here.
        DirectEntitlementParser parser = new DirectEntitlementParser();
        DirectEntitlementResponse ok = parser.parseSignInResponse(
                xml("<result httpResponseCode=\"200\"><authToken>tok-1</authToken></result>"));
        assertEquals(200, ok.httpResponseCode);
        assertEquals("tok-1", ok.token);

        DirectEntitlementResponse refused = parser.parseSignInResponse(
                xml("<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>"));
        assertEquals(401, refused.httpResponseCode);
        assertEquals("InvalidCredentials", refused.errorCode);
        assertNull(refused.token);
    }

    @Test(expected = DirectEntitlementParserException.class)
    public void answerWithoutStatusIsAParseError() throws Exception {
        // Carries a token but no httpResponseCode, so the status is required even when the rest of
        // the answer is usable.
        new DirectEntitlementParser().parseSignInResponse(xml("<result><authToken>t</authToken></result>"));
    }
}
