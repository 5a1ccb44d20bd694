/*
 * Checks RSSController.parseRSSFeed and NavController.parseConfig on inline XML, reading their
 * results from the static articles list and from getNavSections. It also checks
 * TranslateString.translateXml on null input and on entity input. Every test parses before it
 * reads, so no result depends on test order.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;

import model.Article;
import model.FeedSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the feed list, the drawer and Randomise rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {
    /**
     * The first item has a link, CDATA content with an image and two YouTube iframes, a JPEG
     * media:content and an audio/mpeg enclosure. The second has no link, escaped content holding
     * only a protocol-relative iframe, and media and an enclosure of types the parser drops.
     */
    private static final String RSS = "<rss xmlns:content=\"c\" xmlns:media=\"m\"><channel><title>Channel</title><link>http://site/</link>"
            + "<item><title>One</title><link>http://site/1</link>"
            + "<content:encoded><![CDATA[<p>Text<img src=\"a.png\"/></p><iframe src=\"https://www.youtube.com/embed/abc123?rel=0\"></iframe>"
            + "<iframe src=\"https://www.youtube.com/embed/second\"></iframe>]]></content:encoded>"
            + "<media:content url=\"http://site/1.jpg\" type=\"image/jpeg\"/><enclosure url=\"http://site/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><content:encoded>&lt;iframe src=\"//www.youtube.com/embed/xyz\"&gt;&lt;/iframe&gt;</content:encoded>"
            + "<media:content url=\"http://site/2.mp4\" type=\"video/mp4\"/><enclosure url=\"http://site/2.wav\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";

    @Test
    public void feedItemsAreReadInOrderAndTagsBeforeTheFirstItemIgnored() throws Exception {
        RSSController.parseRSSFeed(RSS);
        List<Article> articles = RSSController.articles;
        // The channel's own title and link come before any item and produce no article.
        assertEquals(2, articles.size());
        assertEquals("One", articles.get(0).getTitle());
        assertEquals("http://site/1", articles.get(0).getUrl());
        assertEquals("Two", articles.get(1).getTitle());
        assertNull(articles.get(1).getUrl());
    }

    @Test
    public void contentGivesTheFirstYouTubeIdAndLosesItsImagesAndFrames() throws Exception {
        RSSController.parseRSSFeed(RSS);
        // Only the first iframe's id is kept, without its query string, so abc123 is taken from
        // embed/abc123?rel=0. Removing the img and both iframes leaves <p>Text</p>, and item two's
        // content, which was only an iframe, becomes empty.
        assertEquals("abc123", RSSController.articles.get(0).getYoutubeId());
        assertEquals("<p>Text</p>", RSSController.articles.get(0).getContent());
        assertEquals("xyz", RSSController.articles.get(1).getYoutubeId());
        assertEquals("", RSSController.articles.get(1).getContent());
    }

    @Test
    public void mediaIsKeptOnlyAsAnImageAndEnclosureOnlyAsAudioMpeg() throws Exception {
        RSSController.parseRSSFeed(RSS);
        assertEquals("http://site/1.jpg", RSSController.articles.get(0).getImage());
        assertEquals("http://site/1.mp3", RSSController.articles.get(0).getMp3());
        // Item two's media is video/mp4 and its enclosure is audio/wav, so both stay null.
        assertNull(RSSController.articles.get(1).getImage());
        assertNull(RSSController.articles.get(1).getMp3());
    }

    @Test
    public void brokenFeedKeepsTheItemsFinishedBeforeTheError() throws Exception {
        // The second item never closes, so the error comes while it is open, and only the first,
        // completed item is kept.
        RSSController.parseRSSFeed("<rss><item><title>Kept</title></item><item><title>Cut</title></rss>");
        assertEquals(1, RSSController.articles.size());
        assertEquals("Kept", RSSController.articles.get(0).getTitle());
    }

    @Test
    public void configSectionsAndFeedsAreFlushedInOrderWithRandomiseLast() throws Exception {
        // The first section is named through a title attribute with &amp; decoded, and the next
        // through a name attribute.
        NavController.parseConfig("<config><section title=\"News &amp; Views\"><feed><name>A</name><url>http://a</url></feed></section>"
                + "<section name=\"Sport\"><feed><name>B</name><url>http://b</url></feed><feed><name>C</name><url>http://c</url></feed></section>"
                + "<section name=\"Empty\"/></config>");
        List<FeedSection> sections = NavController.getNavSections();
        assertEquals(4, sections.size());
        assertEquals("News & Views", sections.get(0).getName());
        assertEquals("http://a", sections.get(0).getFeeds().get(0).getUrl());
        assertEquals(2, sections.get(1).getFeeds().size());
        assertEquals("B", sections.get(1).getFeeds().get(0).getName());
        assertEquals("C", sections.get(1).getFeeds().get(1).getName());
        // A section without feed elements keeps null feeds instead of an empty list. Randomise is
        // appended after the config's sections with null feeds too, so three configured sections
        // give four.
        assertNull(sections.get(2).getFeeds());
        assertEquals("Randomise", sections.get(3).getName());
        assertNull(sections.get(3).getFeeds());
    }

    @Test
    public void translatingNothingGivesAnEmptyString() {
        // Null input yields an empty string rather than null.
        assertEquals("", TranslateString.translateXml(null));
        assertFalse(TranslateString.translateXml("A &amp; B").contains("&amp;"));
    }
}
