/*
 * Helpers shared by the config and RSS parsers: one wraps a string's UTF-8 bytes in a pull parser,
 * the other steps a parser on to a tag after text has been read.
 */
package controllers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParserFunctions {

    public static XmlPullParser initialiseParser(String xml) throws XmlPullParserException {
        XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
        xmlFactory.setNamespaceAware(true);
        XmlPullParser xpp = xmlFactory.newPullParser();
        InputStream inputStream = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));
        // Namespace processing is off, so prefixed names such as content:encoded and media:content
        // come back whole from getName, which is how RSSController matches them.
        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xpp.setInput(inputStream, "UTF-8");
        return xpp;
    }

    public static void moveICSParser(XmlPullParser xpp) throws XmlPullParserException, IOException {
        if(xpp.getEventType() != XmlPullParser.END_TAG && xpp.getEventType() != XmlPullParser.START_TAG)
            xpp.nextTag();
    }
}
