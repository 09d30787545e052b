/*
 * Holds one href string exactly as it was matched, relative or absolute, with no resolution
 * applied.
 */
package com.fenrivik.ng.news.Model;

/**
 * One link found by HtmlLinkExtraction.
 */
public class HTMLLinkElement {

    String linkAddress;

    public HTMLLinkElement(String linkAddress) {
        this.linkAddress = linkAddress;
    }

    public String getLinkAddress() {
        return linkAddress;
    }
}
