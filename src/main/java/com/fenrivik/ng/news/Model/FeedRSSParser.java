/*
 * Reads fields from the raw text of one RSS item with plain string searches, in the same style as
 * the Atom parser; the methods return null when their tag is absent. ParseLink is the involved
 * one. It tries the <link> text, then a url= value inside links containing google.com, then
 * <guid>, then links found by HtmlLinkExtraction, then any href attribute, and finally decodes
 * &amp;, %3D and %26.
 */
package com.fenrivik.ng.news.Model;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedRSSParser {

    /**
     * Parse Title from RSS feed
     * @return link Title
     */
    public static String ParserTitle(String feedItmeContent) {
        String content=null;
        // Matches "<title>" exactly (7 characters), so a title tag with attributes is not found.
        int startElement = feedItmeContent.indexOf("<title>");
        if (startElement != -1) {
            int endElement = feedItmeContent.indexOf("</title>", startElement);
            if (endElement != -1) {
                content = Utitlites.SubString(feedItmeContent, startElement + 7, endElement).trim();
                if(content.startsWith("<![CDATA[")) {
                    // Unlike the other CDATA cases, the unwrapped title is trimmed again.
                    content = Utitlites.SubString(content, 9, content.length()-3).trim();
                }
            }
        }
        return content;
    }
    /**
     * Parse link from RSS feed
     * @return link link
     */
    public static String ParseLink(String feedItmeContent) {
        String content=null;
        int startElement = feedItmeContent.indexOf("<link");
        if (startElement != -1) {
            // Searching from startElement + 1 finds the '>' that closes this start tag, which may
            // carry attributes.
            int startElementClose = feedItmeContent.indexOf('>', startElement + 1);
            if (startElementClose != -1) {
                int endElement = feedItmeContent.indexOf("</link>", startElementClose);
                if (endElement != -1) {
                    content = Utitlites.SubString(feedItmeContent, startElementClose + 1, endElement).trim();
                    if (content.startsWith("<![CDATA[")) {
                        content = Utitlites.SubString(content, 9, content.length() - 3);
                    }
                }
            }
        }

        if(content!=null) {
            // For links containing google.com, each url= match replaces content, so the last match
            // in the text wins.
            if (content.contains("google.com")) {
                String HTML_HREF_TAG_PATTERN = "\\s*(?i)url\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";
                Pattern pLink = Pattern.compile(HTML_HREF_TAG_PATTERN);
                Matcher mLink = pLink.matcher(content);
                while (mLink.find()) {
                    content = mLink.group(1);
                }
            }
        }
        if(content==null || content.isEmpty()) {
            // "<guid>" is 6 characters long; this step runs only when no link text was found.
            int startElementGuid = feedItmeContent.indexOf("<guid>");
            int endElementGuid = feedItmeContent.indexOf("</guid>");
            content=Utitlites.SubString(feedItmeContent,startElementGuid+6,endElementGuid).trim();
        }
        if(content==null || content.isEmpty()) {
            HtmlLinkExtraction htmlTagExtraction=new HtmlLinkExtraction();
            ArrayList<HTMLLinkElement> linkElements=htmlTagExtraction.extractHTMLLinks(feedItmeContent);
            // Keeps the last extracted link whose address does not look like an image.
            for(int i=0;i<linkElements.size();i++) {
                HTMLLinkElement linkElem=linkElements.get(i);
                String Link=linkElem.getLinkAddress().toLowerCase();
                if(!Link.contains(".png") && !Link.contains("jpg") && !Link.contains(".gif")) {
                    content=Link;
                }
            }
        }
        if(content==null || content.isEmpty()) {
            String HTML_HREF_TAG_PATTERN ="\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";
            Pattern pLink = Pattern.compile(HTML_HREF_TAG_PATTERN);
            Matcher mLink = pLink.matcher(feedItmeContent);
            // Unlike the loop above, here the first non-image href wins.
            while (mLink.find()) {
                String mylink=mLink.group(1).toLowerCase();
                if(!mylink.contains(".png")&&!mylink.contains(".jpg")&&!mylink.contains(".gif")) {
                    mylink=mylink.replace("\"", "");
                    content=mylink;
                    break;
                }
            }
        }

        // Decodes &amp; and the escaped = and &, so a query string such as "a%3D1%26b%3D2" becomes
        // "a=1&b=2".
        content=content.replace("&amp;","&").replace("%3D","=").replace("%26","&");
        return content;
    }
    /**
     * Parser publish date from RSS feed
     * @return link pubdate
     */
    public static String ParsePubDate(String feedItemContent) {
        String content=null;
        try {
            int startElement = feedItemContent.indexOf("<pubDate>");
            if (startElement != -1) {
                int endElement = feedItemContent.indexOf("</pubDate>", startElement);
                if (endElement != -1) {
                    // "<pubDate>" is 9 characters long. The value is returned as found, without
                    // removing a parenthesised part as the Atom parser does.
                    content = Utitlites.SubString(feedItemContent, startElement + 9, endElement);
                    if (content.startsWith("<![CDATA[")) {
                        content = Utitlites.SubString(content, 9, content.length() - 3);
                    }
                }
            }
        }catch(Exception ex) {
            // The current time replaces the value only when extraction throws; a missing <pubDate>
            // simply returns null.
            content = DateFormat.getDateTimeInstance().format(new Date());
        }
        return content;
    }
    /**
     * Parse enclosure from RSS feed
     * @return image link
     */
    public static String ParseEnclosure(String feedItemContent)
    {
        int startElement;
        int endElement;
        startElement = feedItemContent.indexOf("<enclosure");
        if (startElement != -1) {
            endElement = feedItemContent.indexOf("/>", startElement);
            if (endElement != -1) {
                // "<enclosure" is 10 characters long, so content holds only the attributes before
                // "/>".
                String content = Utitlites.SubString(feedItemContent, startElement + 10, endElement);
                String s = Utitlites.GetPropertyValue(content, "url");
                // A url ending in .png or .jpg is accepted without checking the type. Otherwise
                // the type must start with image/; for example, url "a.gif" with type "image/gif"
                // is returned by the second check.
                if (s != null && (s.endsWith(".png") || s.endsWith(".jpg"))) {
                    return s;
                }
                String type = Utitlites.GetPropertyValue(content, "type");
                if (type!=null && type.startsWith("image/")) {
                    return s;
                }
            }
        }
        return null;
    }
    /**
     * Parse image link from RSS feed
     * @return link image link
     */
    public static String ParseThumbnail(String feedItemContent)
    {
        int startElement = feedItemContent.indexOf("<media:thumbnail");
        if (startElement != -1) {
            // Assumes a self-closing tag; "<media:thumbnail" is 16 characters long.
            int endElement = feedItemContent.indexOf("/>", startElement);
            if (endElement != -1) {
                String content = Utitlites.SubString(feedItemContent, startElement + 16, endElement);
                String s = Utitlites.GetPropertyValue(content, "url");
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }
    /**
     * Parse description from RSS feed
     * @return link description
     */
    public static String ParseDescription(String feedItemContent)
    {
        int startElement;
        int endElement;
        String content=null;
        startElement = feedItemContent.indexOf("<description>");
        if (startElement != -1) {
            endElement = feedItemContent.indexOf("</description>", startElement);
            if (endElement != -1) {
                // "<description>" is 13 characters long.
                content = Utitlites.SubString(feedItemContent, startElement + 13, endElement).trim();
                if(content.startsWith("<![CDATA[")) {
                    content = Utitlites.SubString(content, 9, content.length() - 3);
                }
                else if(content.contains("<![CDATA[")){
                    // When CDATA appears after other text, only the part between the last
                    // "<![CDATA[" and the last "]]" is kept: "intro <![CDATA[body]]>" gives
                    // "body".
                    int cdataStartPosition=content.lastIndexOf("<![CDATA[");
                    int cdataEndPosition=content.lastIndexOf("]]");
                    content=Utitlites.SubString(content,cdataStartPosition+9,cdataEndPosition);
                }
            }
        }
        return content;
    }
}
