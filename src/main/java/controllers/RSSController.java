/*
 * Turns an RSS document into the static articles list that the list screen shows. Each item tag
 * closes the previous Article and opens a new one. Tags met before the first item, such as the
 * channel's own title and link, are skipped. Title and link text are stored unchanged.
 * content:encoded text keeps its first YouTube embed id and is then stripped of images and YouTube
 * frames. media:content and enclosure tags supply image and mp3 urls from their attributes. An
 * XmlPullParserException is only printed.
 */
package controllers;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.Article;

import network.NetworkCalls;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RSSController {
    public static List<Article> articles;

    public static void getRSSFeed(Context context, String url) {
        NetworkCalls.getInstance().getFeed(context, url, false);
    }

    public static void parseRSSFeed(String xml) throws IOException {
        try{
            XmlPullParser xpp = XMLParserFunctions.initialiseParser(xml);
            // articles is replaced only after the parser exists: if the parser cannot be made, the
            // previous list stays, and a later parse error leaves the articles completed before
            // it.
            articles = new ArrayList<Article>();
            Article theArticle = null;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    if(tagName.equals("item")){
                        if(theArticle != null)
                            articles.add(theArticle);
                        theArticle = new Article();
                    }
                    if(theArticle != null){
                        if(tagName.equals("title")){
                            theArticle.setTitle(xpp.nextText());
                            XMLParserFunctions.moveICSParser(xpp);
                        }
                        else if(tagName.equals("content:encoded")){
                            String theContent = xpp.nextText();
                            // The non-greedy pattern removes each img tag on its own. A tag broken
                            // across lines is kept, because . does not match a line break.
                            theContent = theContent.replaceAll("<img.+?>", "");
                            String finder[] = theContent.split("youtube.com/embed/");
                            if(finder.length > 1){
                                theArticle.setYoutubeId(finder[1].split("\\?")[0].split("\"")[0]);
                            }
                            theContent = theContent.replaceAll("<iframe.+?youtube.+?>", "");
                            // Every closing iframe tag is removed, whatever its opening tag was.
                            theContent = theContent.replaceAll("</iframe>", "");
                            theArticle.setContent(theContent);
                            XMLParserFunctions.moveICSParser(xpp);
                        }
                        else if(tagName.equals("media:content")){
                            String theImage = "";
                            boolean isImage = false;
                            // url and type may come in either order. A type containing image, such
                            // as image/jpeg, keeps the url, and a later media:content in the same
                            // item overwrites it.
                            for(int i = 0; i < xpp.getAttributeCount(); i++){
                                if(xpp.getAttributeName(i).equals("url"))
                                    theImage = xpp.getAttributeValue(i);
                                else if(xpp.getAttributeName(i).equals("type"))
                                    if(xpp.getAttributeValue(i).contains("image"))
                                        isImage = true;
                            }
                            if(isImage)
                                theArticle.setImage(theImage);
                        }
                        else if(tagName.equals("enclosure")){
                            String theMp3 = "";
                            boolean isMp3 = false;
                            for(int i = 0; i < xpp.getAttributeCount(); i++){
                                if(xpp.getAttributeName(i).equals("url"))
                                    theMp3 = xpp.getAttributeValue(i);
                                else if(xpp.getAttributeName(i).equals("type"))
                                    if(xpp.getAttributeValue(i).equals("audio/mpeg"))
                                        isMp3 = true;
                            }
                            if(isMp3)
                                theArticle.setMp3(theMp3);
                        }
                        else if(tagName.equals("link")){
                            theArticle.setUrl(xpp.nextText());
                            XMLParserFunctions.moveICSParser(xpp);
                        }
                    }
                }
                xpp.next();
                eventType = xpp.getEventType();
            }
            // The last item has no following item tag to close it, so it is added after the loop.
            if(theArticle != null)
                articles.add(theArticle);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

}
