/*
 * Builds the navigation menu from a config XML document and keeps it in a static list that
 * getNavSections returns. parseConfig walks pull-parser events: a section tag opens a FeedSection
 * named from its first attribute, a feed tag opens a Feed, and name and url tags fill the open
 * feed. A feed is attached to its section only when the next feed or section starts or the
 * document ends. fetchConfig asks NetworkCalls for the config at the fixed URL.
 */
package controllers;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.Feed;
import model.FeedSection;

import network.NetworkCalls;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NavController {
    /**
     * Null until the first parseConfig call; afterwards it holds the sections from the last parse.
     */
    static List<FeedSection> navigationSections;
    private static String FEED_CONFIG_URL = "https://www.newsconfig.example/appconfig.xml";

    public static List<FeedSection> getNavSections(){
        return navigationSections;
    }

    public static void fetchConfig(Context context){
        NetworkCalls.getInstance().getFeed(context, FEED_CONFIG_URL, false);
    }

    public static void parseConfig(String xml) throws XmlPullParserException, IOException {
        // The list is replaced before parsing starts, so a parse that throws leaves only the
        // sections finished so far and no Randomise entry.
        navigationSections = new ArrayList<FeedSection>();
        XmlPullParser xpp = XMLParserFunctions.initialiseParser(xml);
        int eventType = xpp.getEventType();
        FeedSection tempNav = null;
        Feed tempFeed = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = xpp.getName();
                // Example: <section a="World"><feed><name>N</name><url>U</url></feed></section>
                // yields one section World holding feed N with url U, followed by Randomise.
                if (tagName.equals("section")) {
                    if(tempFeed != null){
                        if(tempNav.getFeeds() == null)
                            tempNav.setFeeds(new ArrayList<Feed>());
                        tempNav.getFeeds().add(tempFeed);
                    }
                    if(tempNav != null)
                        navigationSections.add(tempNav);
                    tempNav = new FeedSection();
                    if(xpp.getAttributeCount() > 0)
                        tempNav.setName(TranslateString.translateXml(xpp.getAttributeValue(0)));
                    // Cleared so that the feed just attached is not added a second time to the new
                    // section.
                    tempFeed = null;
                }
                else if (tagName.equals("feed")) {
                    if(tempFeed != null){
                        if(tempNav.getFeeds() == null)
                            tempNav.setFeeds(new ArrayList<Feed>());
                        tempNav.getFeeds().add(tempFeed);
                    }
                    tempFeed = new Feed();
                }
                else if(tagName.equals("name")){
                    tempFeed.setName(TranslateString.translateXml(xpp.nextText()));
                    XMLParserFunctions.moveICSParser(xpp);
                }
                else if(tagName.equals("url")){
                    tempFeed.setUrl(TranslateString.translateXml(xpp.nextText()));
                    XMLParserFunctions.moveICSParser(xpp);
                }
            }
            xpp.next();
            eventType = xpp.getEventType();
        }
        // The last section and its last feed have no following tag to flush them, so they are
        // added here.
        if(tempNav != null) {
            if (tempFeed != null) {
                if(tempNav.getFeeds() == null)
                    tempNav.setFeeds(new ArrayList<Feed>());
                tempNav.getFeeds().add(tempFeed);
            }
            navigationSections.add(tempNav);
        }

        // A Randomise section with no feeds is always the final entry, even when the config has no
        // sections.
        FeedSection randomise = new FeedSection();
        randomise.setName("Randomise");
        navigationSections.add(randomise);
    }
}
