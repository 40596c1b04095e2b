package com.prilano.sport.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
    /**
     * Shared static SimpleDateFormat, which is not thread-safe: parseDateString holds the class lock
     * (a download parses its manifest, metadata and entitlement at once).
     */
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        @Override
        public Date parse(String dateString, ParsePosition position) {
            if (dateString.endsWith("Z")) {
                /*
                 * A trailing 'Z' marks UTC, which the 'Z' pattern letter
                 * does not accept, so replace it with "GMT".
                 */
                dateString = dateString.substring(0, dateString.length()-1) + "GMT";
                return super.parse(dateString, position);
            }
            /*
             * Otherwise, the JDK has trouble parsing an offset with the colon
             * (e.g. -08:00). So just get rid of the colon. This code doesn't
             * handle detailed validation of the offset, as the JDK code will
             * do that for us.
             */
            dateString = dateString.replaceFirst(":(?=[0-9]{2}$)", "");
            return super.parse(dateString, position);
        }
    };

    /**
     * Namespaces are off, so tags are matched by raw prefixed names; the null encoding lets the
     * parser detect it.
     */
    protected static XmlPullParser createParser(InputStream inputStream)
            throws XmlPullParserException {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, null);
        return parser;
    }

    /**
     * Returns null for an empty element such as <a/>, and then leaves the parser on its end tag.
     */
    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = readXmlText(parser);
        return result != null ? result : "";
    }

    protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToInt(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser));
    }

    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws XmlPullParserException, IOException {
        return convertToBoolean(readXmlText(parser), defaultValue);
    }

    /**
     * Must be called on a START_TAG; consumes through the matching END_TAG, counting nested tags.
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Null gives the default; non-numeric text throws NumberFormatException.
     */
    public static long convertToLong(String text, long defaultValue) {
        return text != null ? Long.parseLong(text) : defaultValue;
    }

    public static int convertToInt(String text, int defaultValue) {
        return text != null ? Integer.parseInt(text) : defaultValue;
    }

    public static int convertToInt(String text) {
        return convertToInt(text, 0);
    }

    public static boolean convertToBoolean(String text) {
        return convertToBoolean(text, false);
    }

    public static boolean convertToBoolean(String text, boolean defaultValue) {
        // Only exact "true" is true; "TRUE" or "1" are false.
        return text != null ? text.equals("true") : defaultValue;
    }

    public static synchronized Date parseDateString(String dateTime) throws ParseException {
        // Null or empty returns null; malformed text throws ParseException.
        return (dateTime == null || dateTime.isEmpty()) ? null : _dateParser.parse(dateTime);
    }
}
