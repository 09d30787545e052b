/*
 * Runs in the background once per delivered intent and refreshes stored news feeds. When the
 * device is connected, and on Wi-Fi if the settings require it, it reads the sync-enabled site
 * items from DatabaseHelper and fetches each one that is due through downloadBackgroundFeed. That
 * method scans the RSS/RDF or Atom text by string search, stores items whose link is not yet saved
 * and returns how many it added. Counts are summed per site ID into one notification, with
 * optional vibration and ringtone, and the alarm receiver's wake lock is released at the end. The
 * databaseHelper field is set at the start of onHandleIntent and the download methods rely on it.
 */
package com.fenrivik.ng.news;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenrivik.ng.news.Model.FeedAtomParser;
import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.FeedRSSParser;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SampleSchedulingService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    /**
     * Assigned in onHandleIntent before any download runs. downloadBackgroundFeed, downloadFeeds
     * and the notification text all read and write the database through this one instance.
     */
    DatabaseHelper databaseHelper;
    private NotificationManager mNotificationManager;

    /**
     * IntentService uses this name for its worker thread, and onHandleIntent runs there for one
     * intent at a time.
     */
    public SampleSchedulingService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Settings settings = new Settings(getApplicationContext());
        databaseHelper = new DatabaseHelper(getApplicationContext());
        // Site ID, number of new items
        Map<Integer, Integer> dictionary = new HashMap<>();
        try {

            // Only sync when connected, and on Wi-Fi if the user asked for Wi-Fi only
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // && binds tighter than ||, so this reads as: connected AND (Wi-Fi-only with Wi-Fi up,
            // OR not Wi-Fi-only). With Wi-Fi-only on and only mobile data available, nothing is
            // downloaded.
            if (Utitlites.checkConnection(getApplicationContext()) && (settings.getWifiOnly() && mWifi.isConnected() || !settings.getWifiOnly())) {
                databaseHelper = new DatabaseHelper(getApplicationContext());
                List<SiteItem> siteItemList = databaseHelper.getAllSiteItemByIsSync();
                for (SiteItem item : siteItemList) {
                    long loadTime = item.getLoadedTime();
                    // A load time of 0 is fetched without any time check. Any other stored time is
                    // fetched only when Utitlites.CompareTwoDateTime returns true for the current
                    // date and that time as a string.
                    if (loadTime == 0 || Utitlites.CompareTwoDateTime(new Date(), String.valueOf(loadTime))) {
                        int total = downloadBackgroundFeed(item);
                        // Several site items can share one site ID, so their counts add up. Two
                        // items of site 3 that bring 4 and 2 new entries give the entry 3 → 6.
                        if (total > 0) {
                            if (!dictionary.containsKey(item.getSiteID())) {
                                dictionary.put(item.getSiteID(), total);
                            } else {
                                int val = dictionary.get(item.getSiteID());
                                dictionary.put(item.getSiteID(), val + total);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        // A notification is posted only when at least one site added an item.
        if (dictionary.size() > 0) {
            // The text starts with one space and each site adds "Name: n; ". Sites A with 6 and B
            // with 2 give " A: 6; B: 2; ", which is appended to the total_items_downloaded string.
            String message = " ";
            for (Integer key : dictionary.keySet()) {
                String siteName = databaseHelper.getSiteByID(key).GetSiteName();
                int value = dictionary.get(key);
                message += siteName + ": " + value + "; ";
            }

            dictionary.clear();
            // Post notification of received message.
            try {
                // Notification, vibration and ringtone share one catch. If posting the
                // notification throws, the vibration and ringtone are skipped as well.
                sendNotification(getString(R.string.total_items_downloaded) + message);
                if (settings.getVibrate()) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 500 milliseconds
                    v.vibrate(500);
                }
                if (settings.getRingtone()) {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                }
            } catch (Exception e) {
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        SampleAlarmReceiver.completeWakefulIntent(intent);
    }

    // Post a notification summarizing the downloaded items.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens MainActivity. Request code and flags are both 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        // BigTextStyle shows the whole message when the notification is expanded, and the content
        // text is the collapsed single line.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        long time = new Date().getTime();
        String tmpStr = String.valueOf(time);
        // The id is the last five digits of the current time in milliseconds. A time ending in
        // ...12345 gives id 12345. Ids stay within 0-99999, so summaries posted at different times
        // normally don't replace each other, and the same id comes round again every 100 seconds.
        String last5Str = tmpStr.substring(tmpStr.length() - 5);
        int notificationId = Integer.valueOf(last5Str);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    // Downloads the given URL and returns its content as a string.
    private String loadFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        String str = "";

        // If downloadUrl throws, stream stays null, nothing is closed here and the IOException
        // goes to the caller.
        try {
            stream = downloadUrl(urlString);
            str = readIt(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return str;
    }

    /**
     * Opens a GET connection with a 15-second connect timeout and a 10-second read timeout, then
     * returns the response body stream. The connection is not disconnected here; loadFromNetwork
     * closes the stream.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
// Start the query
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();

        return conn.getInputStream();
    }

    /**
     * Joins the lines with no separator, so a body "a\nb" becomes "ab". InputStreamReader without
     * a charset decodes with the platform default. Closing the reader also closes the stream.
     */
    private String readIt(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = reader.readLine();
        while (line != null) {
            builder.append(line);
            line = reader.readLine();
        }
        reader.close();
        return builder.toString();
    }

    /**
     * Downloads one site item, parses RSS/RDF or Atom by substring search and inserts the new
     * items, oldest first. It returns how many new items it collected; this is 0 when the text is
     * neither format or the request fails before any item is parsed.
     */
    private int downloadBackgroundFeed(SiteItem siteItemSelected) {
        // One timestamp is used for the site item and for every item stored in this run.
        long loadTime = Utitlites.ConvertDateToLong(new java.util.Date());
        List<FeedData> feedDataList = new ArrayList<FeedData>();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(siteItemSelected.getSiteItemURL());
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            String feedXML;
            // A null encoding or "utf-8" in any letter case takes the one-argument overload. Any
            // other stored name is passed to the decoder.
            if (siteItemSelected.getEncoding() != null && !siteItemSelected.getEncoding().equalsIgnoreCase("utf-8")) {
                feedXML = Utitlites.convertStreamToString(inputStream, siteItemSelected.getEncoding());
            } else {
                feedXML = Utitlites.convertStreamToString(inputStream);
            }

            // The detected encoding is set only on the in-memory item. It reaches the database
            // through UpdateSiteItem, and only in the two recognised-feed branches.
            String encoding = Utitlites.getEncodingOfXMLFile(feedXML);
            siteItemSelected.setEncoding(encoding);

            // RSS is tested first, so text that contains both "<rss" and "<feed " is parsed as
            // RSS.
            if (feedXML.contains("<rss") || feedXML.contains("<rdf:RDF")) {
                // The load time is saved before parsing, so a recognised feed with no new items
                // still gets a new time and is not due again until CompareTwoDateTime allows it.
                siteItemSelected.setLoadedTime(loadTime);
                databaseHelper.UpdateSiteItem(siteItemSelected);
                // This XML file may be partially/ill formatted. Firstly, we will split it to list of Items
                int startIndex = feedXML.indexOf("<item");
                int count = 0;
                // At most 100 items are examined per download, stored duplicates included. A feed
                // of 120 items has only its first 100 looked at.
                while (startIndex != -1 && count < 100) {

                    // An item without its closing tag, as in a download cut short, ends the scan.
                    int endIndex = feedXML.indexOf("</item>", startIndex);
                    if (endIndex == -1)
                        break;
                    // Extract item
                    String itemContent = Utitlites.SubString(feedXML, startIndex + 6, endIndex);

                    // Fill data into FeedData
                    FeedData feed = new FeedData();
                    String value = FeedRSSParser.ParseLink(itemContent);
                    // The duplicate check and the stored row both use the link as returned by
                    // Utitlites.GetFullURL with the site's URL.
                    feed.setLink(Utitlites.GetFullURL(value, siteItemSelected.getSiteItemURL()));

                    List<FeedData> finds = databaseHelper.getFeedDatabyLinkAndSiteItemID(feed.getLink(), siteItemSelected.getID());
                    // Only items whose link is not stored under this site item ID are built.
                    // Running again on an unchanged feed adds nothing.
                    if (finds.size() == 0) {
                        value = FeedRSSParser.ParserTitle(itemContent);
                        feed.setTitle(value);

                        value = FeedRSSParser.ParsePubDate(itemContent);
                        feed.setPubDateString(value);

                        feed.setLoadTime(loadTime);
                        feed.setSiteID(siteItemSelected.getSiteID());
                        feed.setSiteItemID(siteItemSelected.getID());
                        // Image priority is enclosure, then thumbnail, then an image URL found in
                        // the description, then Utitlites.getAllImageLinks over the whole item.
                        value = FeedRSSParser.ParseEnclosure(itemContent);
                        if (value != null) {
                            feed.setLinkImage(value);
                        } else {
                            value = FeedRSSParser.ParseThumbnail(itemContent);
                            if (value != null) {
                                feed.setLinkImage(value);
                            }
                        }

                        value = FeedRSSParser.ParseDescription(itemContent);
                        if (value != null) {
                            if (feed.getLinkImage() == null) {
                                String imageURL = Utitlites.GetImageUrl(value);
                                feed.setLinkImage(imageURL);
                                if (feed.getLinkImage() == null) {
                                    imageURL = Utitlites.getAllImageLinks(itemContent);
                                    // A fallback link containing ".gif" is not used, and the item
                                    // is left without an image.
                                    if (imageURL != null && !imageURL.contains(".gif")) {
                                        feed.setLinkImage(imageURL);
                                    }
                                }
                            }
                            feed.setDescription(value);
                        }
                        // Runs after every field is filled, so it sees the final title and
                        // description.
                        Utitlites.FixTitleAndDescription(feed);
                        // Add the FeedData to list
                        feedDataList.add(feed);
                    }
                    // Find the next item (if any) in FeedXMLFromNetwork
                    startIndex = feedXML.indexOf("<item", endIndex);
                    count++;
                }
            } else if (feedXML.contains("<feed>") || feedXML.contains("<feed ")) {
                siteItemSelected.setLoadedTime(loadTime);
                databaseHelper.UpdateSiteItem(siteItemSelected);
                int startIndex = feedXML.indexOf("<entry");
                int count = 0;
                while (startIndex != -1 && count < 100) {
                    int endIndex = feedXML.indexOf("</entry>", startIndex);
                    if (endIndex == -1)
                        break;
                    // startIndex + 7 skips "<entry" (6 characters) and one more, so "<entry>"
                    // content starts right after '>'.
                    String itemContent = Utitlites.SubString(feedXML, startIndex + 7, endIndex);
                    FeedData feed = new FeedData();
                    // ParseLink writes into feed directly. The link is then replaced by its
                    // GetFullURL form before the duplicate check.
                    FeedAtomParser.ParseLink(itemContent, feed);
                    feed.setLink(Utitlites.GetFullURL(feed.getLink(), siteItemSelected.getSiteItemURL()));
                    List<FeedData> finds = databaseHelper.getFeedDatabyLinkAndSiteItemID(feed.getLink(), siteItemSelected.getID());
                    if (finds.size() == 0) {
                        String value = FeedAtomParser.ParseTitle(itemContent);
                        feed.setTitle(value);
                        value = FeedAtomParser.ParsePubDate(itemContent);
                        feed.setPubDateString(value);
                        feed.setLoadTime(loadTime);
                        feed.setSiteID(siteItemSelected.getSiteID());
                        feed.setSiteItemID(siteItemSelected.getID());
                        value = FeedAtomParser.ParseDescription(itemContent);
                        if (value != null) {
                            // Atom entries take an image only from the description, and only if
                            // ParseLink left none on feed.
                            if (feed.getLinkImage() == null) {
                                String imageURL = Utitlites.GetImageUrl(value);
                                feed.setLinkImage(imageURL);
                            }
                            feed.setDescription(value);
                        }
                        Utitlites.FixTitleAndDescription(feed);
                        feedDataList.add(feed);
                    }
                    startIndex = feedXML.indexOf("<entry", endIndex);
                    count++;
                }
            }
        } catch (Exception ex) {
            try {
                Log.d("a", String.valueOf(ex.getMessage()));
            } catch (Exception logError) {
                return feedDataList.size();
            }
        } finally {
            // Runs on every path, including the early return from the logging catch.
            if (conn != null)
                conn.disconnect();
        }
        try {
            // Reverse feedDataList to insert from oldest to newest
            Collections.reverse(feedDataList);
            for (FeedData f : feedDataList) {
                databaseHelper.InsertFeedData(f);
            }
        } catch (Exception ex) {
        }
        // The count is the number of new items collected, however many of the inserts above
        // completed.
        return feedDataList.size();
    }

    /**
     * Fetches like downloadBackgroundFeed but asks for gzip and follows redirects. It reads the
     * body only on HTTP 200 and unwraps it when the response says gzip. It applies no 100-item
     * limit and keeps links as parsed, without GetFullURL. It returns the new items instead of a
     * count.
     */
    private List<FeedData> downloadFeeds(SiteItem siteItemSelected) {
        Long loadTime = Utitlites.ConvertDateToLong(new java.util.Date());
        List<FeedData> feedDataList = new ArrayList<FeedData>();
        try {
            URL url = new URL(siteItemSelected.getSiteItemURL());
            InputStream inputStream = null;
            HttpURLConnection urlConnection =
                    (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();
            int resCode = urlConnection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            }
            String feedXML;
            // Here only a null encoding takes the default overload; any stored name, "utf-8"
            // included, is passed through.
            if (siteItemSelected.getEncoding() == null) {
                feedXML = Utitlites.convertStreamToString(inputStream);
            } else {
                feedXML = Utitlites.convertStreamToString(inputStream, siteItemSelected.getEncoding());
            }
            if (feedXML != null && feedXML != "") {
                if (feedXML.contains("<rss") || feedXML.contains("<rdf:RDF")) {
                    siteItemSelected.setLoadedTime(loadTime);
                    databaseHelper.UpdateSiteItem(siteItemSelected);

                    // This XML file may be partially/ill formatted. Firstly, we will split it to list of Items
                    int startIndex = feedXML.indexOf("<item");
                    while (startIndex != -1) {
                        int endIndex = feedXML.indexOf("</item>", startIndex);
                        if (endIndex == -1)
                            break;
                        // Extract item
                        String itemContent = Utitlites.SubString(feedXML, startIndex + 6, endIndex);

                        // Fill data into FeedData
                        FeedData feed = new FeedData();
                        // Firstly, we will see if this Article is downloaded before
                        // Link is the unique field of an Article
                        String value = FeedRSSParser.ParseLink(itemContent);
                        feed.setLink(value);
                        List<FeedData> finds = databaseHelper.getFeedDatabyLinkAndSiteItemID(feed.getLink(), siteItemSelected.getID());
                        if (finds.size() == 0) {
                            value = FeedRSSParser.ParserTitle(itemContent);
                            feed.setTitle(value);
                            value = FeedRSSParser.ParsePubDate(itemContent);
                            feed.setPubDateString(value);

                            feed.setLoadTime(loadTime);
                            feed.setSiteID(siteItemSelected.getSiteID());
                            feed.setSiteItemID(siteItemSelected.getID());

                            value = FeedRSSParser.ParseEnclosure(itemContent);
                            if (value != null) {
                                feed.setLinkImage(value);
                            } else {
                                value = FeedRSSParser.ParseThumbnail(itemContent);
                                if (value != null) {
                                    feed.setLinkImage(value);
                                }
                            }

                            value = FeedRSSParser.ParseDescription(itemContent);
                            if (value != null) {
                                if (feed.getLinkImage() == null) {
                                    String imageURL = Utitlites.GetImageUrl(value);
                                    feed.setLinkImage(imageURL);
                                    if (feed.getLinkImage() == null) {
                                        imageURL = Utitlites.getAllImageLinks(itemContent);
                                        if (imageURL != null && !imageURL.contains(".gif")) {
                                            feed.setLinkImage(imageURL);
                                        }
                                    }
                                }
                                feed.setDescription(value);
                            }

                            Utitlites.FixTitleAndDescription(feed);
                            // Add the FeedData to list
                            feedDataList.add(feed);
                        }
                        startIndex = feedXML.indexOf("<item", endIndex);
                    }
                } else if (feedXML.contains("<feed>") || feedXML.contains("<feed ")) {
                    siteItemSelected.setLoadedTime(loadTime);
                    databaseHelper.UpdateSiteItem(siteItemSelected);
                    int startIndex = feedXML.indexOf("<entry");
                    while (startIndex != -1) {
                        int endIndex = feedXML.indexOf("</entry>", startIndex);
                        if (endIndex == -1)
                            break;
                        String itemContent = Utitlites.SubString(feedXML, startIndex + 7, endIndex);
                        FeedData feed = new FeedData();
                        FeedAtomParser.ParseLink(itemContent, feed);
                        List<FeedData> finds = databaseHelper.getFeedDatabyLinkAndSiteItemID(feed.getLink(), siteItemSelected.getID());
                        if (finds.size() == 0) {
                            String value = FeedAtomParser.ParseTitle(itemContent);
                            feed.setTitle(value);
                            value = FeedAtomParser.ParsePubDate(itemContent);
                            feed.setPubDateString(value);
                            feed.setLoadTime(loadTime);
                            feed.setSiteID(siteItemSelected.getSiteID());
                            feed.setSiteItemID(siteItemSelected.getID());
                            value = FeedAtomParser.ParseDescription(itemContent);
                            if (value != null) {
                                if (feed.getLinkImage() == null) {
                                    String imageURL = Utitlites.GetImageUrl(value);
                                    feed.setLinkImage(imageURL);
                                }
                                feed.setDescription(value);
                            }
                            Utitlites.FixTitleAndDescription(feed);
                            feedDataList.add(feed);
                        }
                        startIndex = feedXML.indexOf("<entry", endIndex);
                    }
                }
            }
            // Reverse feedDataList to insert from oldest to newest
            Collections.reverse(feedDataList);
            for (FeedData f : feedDataList) {
                databaseHelper.InsertFeedData(f);
            }
        } catch (Exception ex) {

        }
        return feedDataList;
    }

}
