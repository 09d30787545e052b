/*
 * Pulls single values out of a sitemap news entry by plain string search, not XML parsing. Each
 * method finds the first opening tag and the first closing tag after it, hands the text between
 * them to Utitlites.SubString, and trims the result.
 */
package com.fenrivik.ng.news.Model;

public class SitemapParser {
	public static String ParseTitle(String feedContent) {
		String feedTitle = "";
		int startTitle = feedContent.indexOf("<news:title>");
		int endTitle = feedContent.indexOf("</news:title>", startTitle);
		feedTitle = Utitlites.SubString(feedContent,
				(startTitle + "<news:title>".length()), endTitle);
		feedTitle = feedTitle.trim();
		return feedTitle;
	}
	
	public static String ParseLink(String feedContent) {
		String feedLink = "";
		int startLink = feedContent.indexOf("<loc>");
		int endLink = feedContent.indexOf("</loc>", startLink);
		// The start index skips the tag itself. For "<loc>x</loc>" found at 0, the range is 5 to
		// 6. If the tag is absent, indexOf gives -1, so the range starts at 4.
		feedLink = Utitlites.SubString(feedContent,
				(startLink + "<loc>".length()), endLink);
		feedLink = feedLink.trim();
		return feedLink;
	}
	public static String ParsePubDate(String feedContent) {
		String pubDate = "";
		int startPubDate = feedContent.indexOf("<news:publication_date>");
		int endPubDate = feedContent.indexOf("</news:publication_date>", startPubDate);
		pubDate = Utitlites.SubString(feedContent,
				(startPubDate + "<news:publication_date>".length()), endPubDate);
		pubDate = pubDate.trim();
		return pubDate;
	}

}
