/*
 * Calls the static parsing helpers directly on short hand-written fragments. The RSS, Atom and
 * sitemap parsers pull single fields out of one entry's markup, and Utitlites supplies the
 * substring, URL, encoding and due-time rules.
 */
package com.fenrivik.ng.news;

import com.fenrivik.ng.news.Model.FeedAtomParser;
import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.FeedRSSParser;
import com.fenrivik.ng.news.Model.SitemapParser;
import com.fenrivik.ng.news.Model.Utitlites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the feed download rests on: the RSS, Atom and sitemap parsers and the Utitlites helpers. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    @Test
    public void rssItemFields() {
        // Whitespace around the CDATA title is trimmed, and the link's attribute and CDATA wrapper
        // are ignored with &amp; decoded. The description keeps only its CDATA part, dropping the
        // "Intro " text before it.
        String item = "<title> <![CDATA[Fuel & power]]> </title><link rel=\"x\"><![CDATA[http://a.example/x?id=1&amp;b=2]]></link>"
                + "<description>Intro <![CDATA[<p>Body</p>]]></description><pubDate><![CDATA[Mon, 03 Mar 2025]]></pubDate>"
                + "<enclosure url='http://a.example/photo' type='image/jpeg'/><media:thumbnail url=\"http://a.example/t.jpg\"/>";
        assertEquals("Fuel & power", FeedRSSParser.ParserTitle(item));
        assertEquals("http://a.example/x?id=1&b=2", FeedRSSParser.ParseLink(item));
        assertEquals("<p>Body</p>", FeedRSSParser.ParseDescription(item));
        assertEquals("Mon, 03 Mar 2025", FeedRSSParser.ParsePubDate(item));
        // The single-quoted enclosure is taken because its type is an image, while the audio
        // enclosure below gives null.
        assertEquals("http://a.example/photo", FeedRSSParser.ParseEnclosure(item));
        assertEquals("http://a.example/t.jpg", FeedRSSParser.ParseThumbnail(item));
        assertNull(FeedRSSParser.ParseEnclosure("<enclosure url=\"http://a.example/a.mp3\" type=\"audio/mpeg\"/>"));

        // A fragment with only a link gives null for every other field rather than an empty
        // string.
        String bare = "<link>http://a.example/bare</link>";
        assertNull(FeedRSSParser.ParserTitle(bare));
        assertNull(FeedRSSParser.ParseDescription(bare));
        assertNull(FeedRSSParser.ParsePubDate(bare));
        assertNull(FeedRSSParser.ParseEnclosure(bare));
        assertNull(FeedRSSParser.ParseThumbnail(bare));
    }

    @Test
    public void rssLinkFallbacks() {
        // A Google News redirect yields the value of its url parameter, and a guid stands in when
        // there is no link.
        assertEquals("http://a.example/real",
                FeedRSSParser.ParseLink("<link>https://news.google.com/news/url?sa=t&amp;url=http://a.example/real</link>"));
        assertEquals("http://a.example/guid", FeedRSSParser.ParseLink("<guid>http://a.example/guid</guid>"));
        // anchors in the text: the last one that is no image, lower-cased
        assertEquals("http://a.example/story", FeedRSSParser.ParseLink("<description><![CDATA[<a href=\"http://a.example/Story\">more</a>"
                + " <a href=\"http://a.example/pic.jpg\">pic</a>]]></description>"));
        // then any href
        assertEquals("http://a.example/feed", FeedRSSParser.ParseLink("<atom:link href=\"http://a.example/Feed\" rel=\"self\"/>"));
    }

    @Test
    public void atomEntryFields() {
        FeedData feed = new FeedData();
        FeedAtomParser.ParseLink("<link rel=\"alternate\" href=\"http://a.example/x\"/>"
                + "<link rel=\"enclosure\" type=\"image/jpeg\" href=\"http://a.example/i.jpg\"/>", feed);
        // rel="alternate" fills the link and an image enclosure fills the image link; a link
        // without rel is also taken, and a related link is lower-cased.
        assertEquals("http://a.example/x", feed.getLink());
        assertEquals("http://a.example/i.jpg", feed.getLinkImage());
        feed = new FeedData();
        FeedAtomParser.ParseLink("<link href=\"http://a.example/y\"></link>", feed);
        assertEquals("http://a.example/y", feed.getLink());
        feed = new FeedData();
        FeedAtomParser.ParseLink("<link rel=\"related\" href=\"http://a.example/Related\"/>", feed);
        assertEquals("http://a.example/related", feed.getLink());

        assertEquals("Hi & bye", FeedAtomParser.ParseTitle("<title type=\"html\"><![CDATA[Hi & bye]]></title>"));
        // Content wins over summary, summary is used when alone, and neither gives null.
        assertEquals("C", FeedAtomParser.ParseDescription("<summary>S</summary><content type=\"html\"><![CDATA[C]]></content>"));
        assertEquals("S", FeedAtomParser.ParseDescription("<summary type=\"text\">S</summary>"));
        assertNull(FeedAtomParser.ParseDescription("<id>1</id>"));
        // The "(GMT)" suffix is cut, leaving a trailing space, and with no date element a non-null
        // value is still returned.
        assertEquals("2025-03-03 10:00 ", FeedAtomParser.ParsePubDate("<published>2025-03-03 10:00 (GMT)</published>"));
        assertNotNull(FeedAtomParser.ParsePubDate("<id>1</id>"));
    }

    @Test
    public void sitemapUrlFields() {
        String url = "<loc> http://a.example/s </loc><news:news><news:publication_date>2025-03-03</news:publication_date>"
                + "<news:title>Port reopens</news:title></news:news>";
        // The loc value is trimmed, and a missing news title gives an empty string, unlike the RSS
        // parser's null.
        assertEquals("http://a.example/s", SitemapParser.ParseLink(url));
        assertEquals("Port reopens", SitemapParser.ParseTitle(url));
        assertEquals("2025-03-03", SitemapParser.ParsePubDate(url));
        assertEquals("", SitemapParser.ParseTitle("<loc>http://a.example/s</loc>"));
    }

    @Test
    public void subStringAndUrlsAndEncodings() {
        // Begin is inclusive and end exclusive, so (1, 2) on "abc" gives "b"; a negative index or
        // an end past the length gives an empty string instead of an exception.
        assertEquals("b", Utitlites.SubString("abc", 1, 2));
        assertEquals("", Utitlites.SubString("abc", -1, 2));
        assertEquals("", Utitlites.SubString("abc", 2, -1));
        assertEquals("", Utitlites.SubString("abc", 1, 5));

        String feed = "http://localhost:8765/feeds/top.xml";
        // A leading slash resolves against the host and keeps the fragment, while a bare path
        // resolves against the feed's folder, so img/b.png lands under /feeds/.
        assertEquals("http://localhost:8765/pages/a.html#x", Utitlites.GetFullURL("/pages/a.html#x", feed));
        assertEquals("http://localhost:8765/feeds/img/b.png", Utitlites.GetFullURL("img/b.png", feed));
        assertEquals("https://b.example/c", Utitlites.GetFullURL("https://b.example/c", feed));
        assertNull(Utitlites.GetFullURL(null, feed));

        assertEquals("ISO-8859-1", Utitlites.getEncodingOfXMLFile("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><rss/>"));
        // With no XML declaration, the encoding falls back to lower-case utf-8.
        assertEquals("utf-8", Utitlites.getEncodingOfXMLFile("<rss version=\"2.0\"/>"));
    }

    @Test
    public void dueTimes() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The saved stamp is the same yyyyMMddHHmmss text that is compared below, parsed in the
        // default time zone.
        Date saved = format.parse("20250303100000");
        long minute = 60 * 1000L;
        // The data check is due from 15 minutes after the stamp (14 gives false), and a "0" stamp
        // counts as due; the ad-key check needs a full 24 hours and is false at 23.
        assertFalse(Utitlites.CompareTwoDateTime(new Date(saved.getTime() + 14 * minute), "20250303100000"));
        assertTrue(Utitlites.CompareTwoDateTime(new Date(saved.getTime() + 15 * minute), "20250303100000"));
        assertTrue(Utitlites.CompareTwoDateTime(saved, "0"));
        assertFalse(Utitlites.CompareTwoDateTime_UpdateData_CheckAdmobKey(new Date(saved.getTime() + 23 * 60 * minute), "20250303100000"));
        assertTrue(Utitlites.CompareTwoDateTime_UpdateData_CheckAdmobKey(new Date(saved.getTime() + 24 * 60 * minute), "20250303100000"));
    }
}
