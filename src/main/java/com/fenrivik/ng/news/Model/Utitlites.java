package com.fenrivik.ng.news.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for the feed parsers, downloads and stored dates. Dates are stored as the number
 * yyyyMMddHHmmss.
 */
public class Utitlites {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * An out-of-range begin or end (as from indexOf's -1) gives "" instead of throwing.
     */
    public static String SubString(String text, int begin, int end) {
        if (begin < 0 || end <= begin || end > text.length())
            return "";
        return text.substring(begin, end);
    }

    /**
     * The value of the attribute name in tagText without its quotes, or null when it is absent.
     */
    public static String GetPropertyValue(String tagText, String name) {
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "\\s*=\\s*(?:([\"'])(.*?)\\1|([^\\s>]+))").matcher(tagText);
        if (!m.find())
            return null;
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        return convertStreamToString(is, "UTF-8");
    }

    /**
     * An empty charsetName (a feed item stored with encoding "") reads as UTF-8.
     */
    public static String convertStreamToString(InputStream is, String charsetName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        is.close();
        return out.toString(charsetName.isEmpty() ? "UTF-8" : charsetName);
    }

    public static long ConvertDateToLong(Date date) {
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date));
    }

    /**
     * Whether a feed is due again: at least 15 minutes have passed since savedTime.
     */
    public static boolean CompareTwoDateTime(Date now, String savedTime) {
        return IsDue(now, savedTime, 15 * 60 * 1000L);
    }

    /**
     * Whether the daily checks are due: at least one day (24 hours) has passed since savedTime.
     */
    public static boolean CompareTwoDateTime_UpdateData_CheckAdmobKey(Date now, String savedTime) {
        return IsDue(now, savedTime, 24 * 60 * 60 * 1000L);
    }

    // A savedTime of 0 or one that cannot be read counts as due.
    private static boolean IsDue(Date now, String savedTime, long interval) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setLenient(false);
            return now.getTime() - format.parse(savedTime).getTime() >= interval;
        } catch (ParseException ex) {
            return true;
        }
    }

    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static byte[] ConvertBitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The encoding named in the XML declaration, "utf-8" when there is none.
     */
    public static String getEncodingOfXMLFile(String xml) {
        Matcher m = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']").matcher(xml);
        return m.find() ? m.group(1) : "utf-8";
    }

    /**
     * The src of the first img tag, or null.
     */
    public static String GetImageUrl(String html) {
        Matcher m = Pattern.compile("(?i)<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']").matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The first link in text that names an image file (.gif included), or null.
     */
    public static String getAllImageLinks(String text) {
        Matcher m = Pattern.compile("(?i)https?://[^\\s\"'<>]+?\\.(?:jpe?g|png|gif|bmp|webp)\\b").matcher(text);
        return m.find() ? m.group() : null;
    }

    public static void FixTitleAndDescription(FeedData feed) {
        feed.setTitle(PlainText(feed.getTitle()));
        feed.setDescription(PlainText(feed.getDescription()));
    }

    // Tags removed (also those written as entities), the common entities decoded, trimmed.
    private static String PlainText(String text) {
        if (text == null)
            return null;
        text = text.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&nbsp;", " ");
        Matcher m = Pattern.compile("&#(\\d{1,5});").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
        m.appendTail(sb);
        return sb.toString().replaceAll("<[^>]*>", "").replace("&amp;", "&").trim();
    }

    /**
     * A relative link made absolute against feedUrl. Absolute links and null are returned as given.
     */
    public static String GetFullURL(String link, String feedUrl) {
        if (link == null || link.matches("(?i)^[a-z][a-z0-9+.-]*:.*"))
            return link;
        try {
            return new URL(new URL(feedUrl), link).toString();
        } catch (Exception ex) {
            return link;
        }
    }

    /**
     * Downloads url and answers whether it is an RSS, RDF or Atom document.
     */
    public static boolean checkFeedContent(String url) {
        try {
            return convertStreamToString(new URL(url).openStream()).toLowerCase().matches("(?s).*<(rss|rdf:rdf|feed[\\s>]).*");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Base64 of the UTF-8 bytes. The output never contains "http".
     */
    public static String EncryptionString(String text) {
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String DecryptionString(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), UTF8);
    }

    /**
     * The URL as one path segment of the server API: URL-safe Base64 without padding.
     */
    public static String EncryptionString2(String url) {
        return Base64.encodeToString(url.getBytes(UTF8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
