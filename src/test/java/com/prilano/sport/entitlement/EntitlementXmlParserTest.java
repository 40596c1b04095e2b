/*
 * Checks EntitlementXmlParser on ticket and entitlements answers and on the error bodies of the
 * three failing calls. error builds a service error body with status, code and message, and each
 * row of the table names the throw method, the body, the ViewerExceptionCode expected and the
 * exact exception class. ErrorCall lets the three static throw methods sit in one table as method
 * references with a shared signature. The same HTTP status can give different codes and classes
 * depending on the error code and the call, which the table covers case by case.
 */
package com.prilano.sport.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilano.sport.FreshApp;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.entitlement.exceptions.EntitlementException;
import com.prilano.sport.entitlement.exceptions.EntitlementsRetrievalException;
import com.prilano.sport.entitlement.exceptions.ReceiptRegistrationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitlementXmlParserTest {
    @Rule
    public final FreshApp app = new FreshApp();
    /**
     * Matches the signature of the static throw methods, so EntitlementXmlParser::throw...
     * references fit it with the parser as the first argument.
     */
    private interface ErrorCall {
        void run(EntitlementXmlParser parser, InputStream body) throws EntitlementException;
    }

    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    private static EntitlementXmlParser parser() {
        return FreshApp.get(EntitlementXmlParser.class);
    }

    private static InputStream error(int status, String code) {
        // The message is always "m" because only status and code take part in the mapping.
        return xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><httpStatus>" + status + "</httpStatus><errorCode>"
                + code + "</errorCode><errorMessage>m</errorMessage></error>");
    }

    @Test
    public void ticketAndEntitlementAnswersAreRead() throws Exception {
        // An unknown extra element with a nested child sits between known ones, so the parser must
        // skip the whole subtree and still read isLoggedIn after it.
        TicketResponse ticket = parser().parseTicketResponse(
                xml("<response><ticket>t1</ticket><extra><x>1</x></extra><isLoggedIn>true</isLoggedIn></response>"));
        assertEquals("t1", ticket.ticket);
        assertTrue(ticket.isLoggedIn);

        EntitlementsResponse answer = parser().parseEntitlementsResponse(xml("<entitlementsDetailsResponse><ticket>t2</ticket>"
                + "<isLoggedIn>true</isLoggedIn><entitlements><entitlement><productId>p2</productId><source>integrator</source>"
                + "<subscriberInfo><id>s</id><type>print</type></subscriberInfo></entitlement></entitlements>"
                + "<integrators><integratorDetails><integratorId>i</integratorId><authToken>a</authToken></integratorDetails>"
                + "</integrators></entitlementsDetailsResponse>"));
        assertEquals("t2", answer.ticketResponse.ticket);
        Entitlement entitlement = answer.entitlements.get(0);
        // Shows where fields land: source becomes type, and subscriberInfo's id and type become
        // subscriberId and subscriberType.
        assertEquals("p2/integrator/s/print", entitlement.productId + "/" + entitlement.type + "/"
                + entitlement.subscriberId + "/" + entitlement.subscriberType);
        assertEquals("a", answer.integrators.get(0).authToken);

        try {
            // An error body given to the ticket parser must throw EntitlementParserException
            // instead of returning an empty ticket.
            parser().parseTicketResponse(xml("<error><httpStatus>400</httpStatus></error>"));
            fail();
        } catch (EntitlementParserException expected) {
        }
    }

    @Test
    public void errorBodiesMapByHttpStatusAndCode() {
        ErrorCall ticket = EntitlementXmlParser::throwTicketParseError;
        ErrorCall entitlements = EntitlementXmlParser::throwEntitlementsRetrievalError;
        ErrorCall receipt = EntitlementXmlParser::throwReceiptRegistrationError;
        // For example, a 503 with VERIFICATION_FAILED gives EntitlementsRetrievalException, a 503
        // with BUSY gives plain EntitlementException with SERVICE_UNAVAILABLE, a non-XML body
        // gives UNKNOWN_ERROR, and an unlisted receipt code such as CONFLICT gives UNKNOWN_ERROR
        // but keeps the receipt class.
        Object[][] cases = {
            {ticket, error(400, "INVALID_TICKET"), ViewerExceptionCode.INVALID_TICKET, EntitlementException.class},
            {ticket, error(401, "UNAUTHORIZED"), ViewerExceptionCode.UNAUTHORIZED, EntitlementException.class},
            {ticket, xml("Bad Gateway"), ViewerExceptionCode.UNKNOWN_ERROR, EntitlementException.class},
            {entitlements, error(503, "VERIFICATION_FAILED"), ViewerExceptionCode.VERIFICATION_FAILED, EntitlementsRetrievalException.class},
            {entitlements, error(503, "BUSY"), ViewerExceptionCode.SERVICE_UNAVAILABLE, EntitlementException.class},
            {receipt, error(503, "STORE_DOWN"), ViewerExceptionCode.STORE_DOWN, ReceiptRegistrationException.class},
            {receipt, error(400, "INVALID_PURCHASE"), ViewerExceptionCode.INVALID_PURCHASE, ReceiptRegistrationException.class},
            {receipt, error(409, "CONFLICT"), ViewerExceptionCode.UNKNOWN_ERROR, ReceiptRegistrationException.class}};
        for (Object[] c : cases) {
            try {
                ((ErrorCall) c[0]).run(parser(), (InputStream) c[1]);
                // Names the row by its expected code, since the table has no other label.
                fail("no exception for case " + c[2]);
            } catch (EntitlementException e) {
                assertEquals(c[2], e.getErrorCode());
                // assertSame on the class requires the exact type, so a subclass or a more general
                // class fails the row.
                assertSame(c[3], e.getClass());
            }
        }
    }
}
