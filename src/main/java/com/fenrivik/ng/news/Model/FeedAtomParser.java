/*
 * Extracts fields from the raw text of one Atom entry using indexOf and substring searches instead
 * of an XML parser. Title and description are returned as strings, or null when the tag is
 * missing; the publish date falls back to the current time. ParseLink instead writes the link and
 * the image link into a FeedData. A value wrapped in CDATA is unwrapped by dropping the 9
 * characters of "<![CDATA[" and the 3 of "]]>".
 */
package com.fenrivik.ng.news.Model;

import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedAtomParser {
    /**
     * Parse title from atom feed
     * @return link title
     */
    public static String ParseTitle(String feedContent) {
        String content=null;
        // Searches for "<title" without '>' so a start tag with attributes also matches; the next
        // '>' marks where the text begins.
        int startTitle = feedContent.indexOf("<title");
        if (startTitle != -1) {
            startTitle = feedContent.indexOf(">", startTitle);
            if (startTitle != -1) {
                int endTitle = feedContent.indexOf("</title>", startTitle);
                if (endTitle > startTitle) {
                    content = Utitlites.SubString(feedContent, startTitle + 1, endTitle).trim();
                    if(content.startsWith("<![CDATA[")) {
                        // For "<![CDATA[Hi]]>" (14 characters), this keeps characters 9 to 11,
                        // giving "Hi".
                        content = Utitlites.SubString(content, 9, content.length()-3);
                    }
                }
            }
        }
        return content;
    }
    /**
     * Parse description from atom feed
     * @return link description
     */
    public static String ParseDescription(String feedContent) {
        String content=null;
        int startElement;
        // <content> is preferred, and <summary> is tried only when content is still null.
        startElement = feedContent.indexOf("<content");
        if (startElement != -1) {
            // The closing tag is searched after the start tag's '>', so an earlier "</content>"
            // cannot be picked up.
            int endStartTag = feedContent.indexOf('>', startElement);
            if (endStartTag != -1) {
                int endElement = feedContent.indexOf("</content>", endStartTag);
                if (endElement != -1) {
                    content = Utitlites.SubString(feedContent, endStartTag + 1, endElement).trim();
                    if(content.startsWith("<![CDATA[")) {
                        content = Utitlites.SubString(content, 9, content.length()-3);
                    }
                }
            }
        }
        if(content==null) {
            startElement = feedContent.indexOf("<summary");
            if (startElement != -1) {
                startElement = feedContent.indexOf(">", startElement);
                if (startElement != -1) {
                    // Unlike the content branch, the closing tag is searched from the beginning of
                    // the text and the result is not trimmed before the CDATA check.
                    int endElement = feedContent.indexOf("</summary>");
                    if (endElement != -1) {
                        content = Utitlites.SubString(feedContent, startElement + 1, endElement);
                        if(content.startsWith("<![CDATA[")) {
                            content = Utitlites.SubString(content, 9, content.length()-3);
                        }
                    }
                }
            }
        }
        return content;
    }
    /**
     * Parse link, image from atom feed
     */
    public static void ParseLink(String feedContent,FeedData feed) {
        String content;
        boolean hasLink=false,hasImage=false;
        // Each pass handles the first remaining <link element and then drops the text up to its
        // end. The loop ends when no <link is left or when its end cannot be found.
        while (true) {
            int startElement = feedContent.indexOf("<link");
            if (startElement == -1) {
                break;
            }
            // Accepts either a paired </link> or a self-closing "/>" as the end of the element.
            int endElement = feedContent.indexOf("</link>", startElement);
            if (endElement == -1) {
                endElement = feedContent.indexOf("/>", startElement);
                if (endElement == -1) {
                    break;
                }
            }
            // The slice keeps the whole start tag, so href, rel and type are read from its
            // attributes.
            content = Utitlites.SubString(feedContent, startElement, endElement);
            String link = Utitlites.GetPropertyValue(content,"href");
            if(link!=null) {
                String rel = Utitlites.GetPropertyValue(content,"rel");
                // Later matching links overwrite earlier ones, so the link kept is the last
                // alternate or rel-less one in the entry.
                if(rel!=null && rel.contains("alternate")) {
                    link=link.replace("\\", "").replace("\"", "");
                    feed.setLink(link);
                    hasLink=true;
                }
                else if(rel!=null && rel.equals("enclosure")) {
                    // An enclosure becomes the image link only when its type starts with image/.
                    String type=Utitlites.GetPropertyValue(content, "type");
                    if(type!=null && type.startsWith("image/")) {
                        link=link.replace("\"","");
                        feed.setLinkImage(link);
                    }
                }
                if(rel==null) {
                    link=link.replace("\\","").replace("\"","");
                    feed.setLink(link);
                    hasLink=true;
                }
            }

            if(hasImage && hasLink)
                break;

            if(hasLink==false) {
                // Fallback when no link has been set yet: it scans all remaining text for href
                // values. Values containing .png, .jpg or .gif become the image link, and the
                // first other value becomes the link. Values are lowercased, and group 1 keeps the
                // quotes of the double-quoted form, which is why quotes are removed.
                String HTML_HREF_TAG_PATTERN ="\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))";
                Pattern pLink = Pattern.compile(HTML_HREF_TAG_PATTERN);
                Matcher mLink = pLink.matcher(feedContent);
                while (mLink.find()) {
                    String mylink=mLink.group(1).toLowerCase();
                    if(mylink.contains(".png")||mylink.contains(".jpg")||mylink.contains(".gif")) {
                        feed.setLinkImage(mylink);
                    }
                    else {
                        mylink=mylink.replace("\"","");
                        feed.setLink(mylink);
                        break;
                    }
                }
            }
            // Skips two characters past the match. For "/>" that passes the whole end; for
            // "</link>" it passes "</", leaving "link>", which no longer matches "<link".
            feedContent=feedContent.substring(endElement+2);
            // &amp; is decoded in the remaining text, so links found later carry a plain '&'.
            if(feedContent!=null && feedContent.contains("&amp;"))
                feedContent=feedContent.replace("&amp;","&");
        }
    }
    /**
     * Parse publish date from atom feed
     * @return link pubdate
     */
    public static String ParsePubDate(String feedContent) {
        String content=null;
        int startElement = feedContent.indexOf("<published>");
        if (startElement != -1) {
            int endElement = feedContent.indexOf("</published>", startElement);
            if (endElement != -1) {
                // "<published>" is 11 characters long.
                content = Utitlites.SubString(feedContent, startElement + 11, endElement);
                if(content.startsWith("<![CDATA[")) {
                    content = Utitlites.SubString(content, 9, content.length()-3);
                }
            }
        }
        try{
            // Drops everything from the first '(' onward, such as a trailing parenthesised zone
            // name. When no <published> was found, content is null, so this throws and the catch
            // substitutes the current time formatted for the default locale.
            content = content.replaceAll("\\(.*", "");
        }catch(Exception ex) {
            content = DateFormat.getDateTimeInstance().format(new Date());
        }
        return content;
    }

}
