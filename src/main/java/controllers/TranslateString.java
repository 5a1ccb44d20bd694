/*
 * Turns config XML text into plain text, mapping null to an empty string and starting each bullet
 * on a new line.
 */
package controllers;

import android.text.Html;

public class TranslateString {
    public static String translateXml(String xml){
        if(xml == null)
            return "";
        xml = xml.replace("&#10;", "\n");
        xml = xml.replace("&#8226;", "\n&#8226;");
        return Html.fromHtml(xml).toString();
    }
}
