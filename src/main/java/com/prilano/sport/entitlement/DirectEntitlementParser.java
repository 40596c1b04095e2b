/*
 * Builds the XML credentials body sent to the entitlement server and reads its sign-in reply into
 * a DirectEntitlementResponse. Reading the reply relies on the BaseXmlParser helpers createParser,
 * readXmlTextNoFail and skipTag, and each parse failure is wrapped in a
 * DirectEntitlementParserException.
 */
package com.prilano.sport.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.prilano.sport.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Responsible for parsing response from the direct entitlement server.
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {
    @Inject
    DirectEntitlementParser() {

    }

    public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException {
        // Content escaping turns markup characters into entities, so a username of a<b is written
        // as a&lt;b and cannot break the element; a null argument becomes an empty element.
        Escaper escaper = XmlEscapers.xmlContentEscaper();
        return String.format("<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>",
                        escaper.escape(username != null ? username : ""),
                        escaper.escape(password != null ? password : ""));
    }

    /**
     * Parses the response from the direct entitlement server.
     * @param in Stream containing the response from the direct entitlement server.
     * @return Result object containing the parsed contents.
     * @throws DirectEntitlementParserException On errors, such as parsing error.
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream in) throws DirectEntitlementParserException {
        // Starts with httpResponseCode -1 and a null token and error code, which is also what a
        // null stream gets back.
        DirectEntitlementResponse response = new DirectEntitlementResponse();

        if (in != null) {
            try {
                XmlPullParser parser = createParser(in);
                // Reads events until next() returns an END_TAG; only START_TAG events are
                // examined, and other event types are passed over.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("result")) {
                            // A result element without httpResponseCode makes parseInt receive
                            // null and throw NumberFormatException, which is wrapped below.
                            response.httpResponseCode =
                                    Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                            response.errorCode = parser.getAttributeValue(null, "errorCode");
                        } else if (name.equals("authToken")) {
                            response.token = readXmlTextNoFail(parser);
                        } else {
                            // Any element other than result and authToken is handed to skipTag
                            // rather than read.
                            skipTag(parser);
                        }
                    }
                }
            } catch (IOException e) {
                throw new DirectEntitlementParserException(e);
            } catch (XmlPullParserException e) {
                throw new DirectEntitlementParserException(e);
            } catch (NumberFormatException e) {
                throw new DirectEntitlementParserException(e);
            } finally {
                if (in != null) {
                    try {
                        // The stream is closed whether parsing succeeded or threw, and a failure
                        // to close is dropped so it cannot replace the parse outcome.
                        in.close();
                    } catch (Exception e) {
                        // ignore this
                    }
                }
            }
        }

        return response;
    }

}
