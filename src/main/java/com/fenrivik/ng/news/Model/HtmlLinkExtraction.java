/*
 * Runs one case-insensitive regex over the HTML and wraps each anchor's href value in an
 * HTMLLinkElement, in document order.
 */
package com.fenrivik.ng.news.Model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the href of every anchor tag in a piece of HTML.
 */
public class HtmlLinkExtraction {

    private static final Pattern ANCHOR_HREF =
            Pattern.compile("(?i)<a\\s[^>]*?href\\s*=\\s*(?:([\"'])(.*?)\\1|([^\\s>]+))");

    public ArrayList<HTMLLinkElement> extractHTMLLinks(String html) {
        ArrayList<HTMLLinkElement> links = new ArrayList<HTMLLinkElement>();
        Matcher m = ANCHOR_HREF.matcher(html);
        while (m.find())
            links.add(new HTMLLinkElement(m.group(2) != null ? m.group(2) : m.group(3)));
        return links;
    }
}
