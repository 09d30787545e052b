/*
 * Shows the stored articles of one site item in a list and fetches newer ones in the background,
 * placing them at the top. onCreate loads the site item named by the fragment arguments, and
 * onCreateView binds its stored rows to a FeedAdapter, wrapped with ad slots when the ad settings
 * allow, starting a DownloadXMLTask when the item was never loaded or Utitlites.CompareTwoDateTime
 * returns true. The task runs downloadFeeds on a worker thread, which reads server JSON or RSS,
 * Atom or sitemap XML, skips links already stored for this item, writes rows to the database and
 * returns them. onPostExecute prepends that result to the adapter's data, and pull-to-refresh
 * starts the same task again.
 */
package com.fenrivik.ng.news;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.FeedAdapter;
import com.fenrivik.ng.news.Model.FeedAtomParser;
import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.FeedDataJson;
import com.fenrivik.ng.news.Model.FeedRSSParser;
import com.fenrivik.ng.news.Model.Feeds;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.Model.SitemapParser;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.clockbyte.admobadapter.expressads.AdmobExpressAdapterWrapper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DetailSitePageFragment extends Fragment {
    DatabaseHelper databaseHelper;
    Settings settings;
    TextView txtError;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Bundle keys shared by newInstance and onCreate; both must use the same names.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_SITEITEMID = "siteItemIDSelected";
    private int position;
    private int siteItemIDSelected;
    private ListView infiniteScrollListView;
    private FeedAdapter listAdapter;
    private SiteItem siteItemSelected;
    boolean _areLecturesLoaded = false;
    AsyncTask<Void,Void, List<FeedData>> fetchAsyncTask;
    int mImageThumbSize;
    ProgressBar progressBar;
    AdmobExpressAdapterWrapper adapterWrapper;
    /**
     * Holds the item's last load time in onCreateView; downloadFeeds overwrites it with the
     * current time and stamps that one value on every new row and on the site item.
     */
    long loadTime = 0;
    /**
     * Replaced in onCreateView by the rows already stored for the item; that list is the one
     * handed to the adapter.
     */
    ArrayList<FeedData> feedDataArrayList = new ArrayList<>();

    /**
     * Values go into the arguments Bundle rather than fields, so Android restores them when it
     * recreates the fragment.
     */
    public static DetailSitePageFragment newInstance(int _siteItemIDSelected, int position) {
        DetailSitePageFragment f = new DetailSitePageFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putInt(ARG_SITEITEMID, _siteItemIDSelected);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = new DatabaseHelper(getActivity());
        // getArguments() is null unless the fragment came from newInstance, so creating it any
        // other way fails here.
        position = getArguments().getInt(ARG_POSITION);
        siteItemIDSelected = getArguments().getInt(ARG_SITEITEMID);
        siteItemSelected = databaseHelper.getSiteItemsByID(siteItemIDSelected);
        settings = new Settings(getActivity());
        // Ads are used only when they are not blocked, the ad type setting is 1 and the app has
        // been launched more than three times; the same three checks decide on the ad wrapper in
        // onCreateView and should change together.
        if (!settings.getIsAdsBlocked() && settings.getAdmobType() == 1 && settings.getLaunchAppCount()>3) {
            MobileAds.initialize(getContext(), settings.getAdmobNativeAppIDKey());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_detail_site, container, false);
        txtError = (TextView) rootView.findViewById(R.id.txtError);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls the list back to its first row; the list view is assigned further down
                // this method, before any click can arrive.
                infiniteScrollListView.setSelection(0);
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue),
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green));
        infiniteScrollListView = (ListView) rootView.findViewById(R.id.listFeed);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progessBar);
        loadTime = siteItemSelected.getLoadedTime();
        // A stored time of 0 means the item was never loaded, so the download starts at once;
        // otherwise the stored time, as a string, and now go to CompareTwoDateTime.
        if (loadTime == 0 || Utitlites.CompareTwoDateTime(new Date(), String.valueOf(loadTime))) {
            // The task is started before listAdapter is assigned; this works because onPostExecute
            // runs as a later main-thread message, after this method has returned.
            new DownloadXMLTask().execute(siteItemSelected.getSiteItemURL());
        }
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        feedDataArrayList = databaseHelper.getFeedDatabySiteItemID(siteItemSelected.getID());
        listAdapter = new FeedAdapter(getActivity(), R.layout.feed_list_rows, feedDataArrayList, databaseHelper, mImageThumbSize);
        if (!settings.getIsAdsBlocked() && settings.getAdmobType() == 1 && settings.getLaunchAppCount()>3) {
            // Ad setup: the first ad at position 2, ten data rows between ads, three ads at most;
            // the test device ids come from a string resource and the emulator constant.
            String[] testDevicesIds = new String[]{getString(R.string.testDeviceID), AdRequest.DEVICE_ID_EMULATOR};
            adapterWrapper =  new AdmobExpressAdapterWrapper(getContext(), testDevicesIds);
            adapterWrapper.setAdapter(listAdapter);
            adapterWrapper.setLimitOfAds(3);
            adapterWrapper.setNoOfDataBetweenAds(10);
            adapterWrapper.setFirstAdIndex(2);
            infiniteScrollListView.setAdapter(adapterWrapper);
        } else {
            // Without ads the list shows the FeedAdapter directly.
            infiniteScrollListView.setAdapter(listAdapter);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        return rootView;
    }

    /**
     * Starts a fresh download on pull-to-refresh; AsyncTask.execute must be called on the UI
     * thread, and the Handler is bound to the thread running onRefresh.
     */
    private void refreshContent() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new DownloadXMLTask().execute(siteItemSelected.getSiteItemURL());
                } catch (Exception ex) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtError.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The wrapper exists only when the ad branch in onCreateView ran.
        if (adapterWrapper != null) {
            adapterWrapper.destroyAds();
        }
    }

    /**
     * Runs downloadFeeds off the UI thread and merges its result into the list on the UI thread.
     */
    private class DownloadXMLTask extends AsyncTask<String, Void, List<FeedData>> {
        @Override
        protected List<FeedData> doInBackground(String... strings) {
            // Only the first URL passed to execute is used.
            return downloadFeeds(strings[0]);
        }

        @Override
        protected void onPostExecute(List<FeedData> feeds) {
            super.onPostExecute(feeds);
            progressBar.setVisibility(View.GONE);
            // Trace: a source listing A, B, C reaches here as C, B, A from either download path;
            // reversing gives A, B, C, and addAll at index 0 shows them above the older rows in
            // the source's own order.
            if (!isCancelled() && feeds != null && !feeds.isEmpty()) {
                Collections.reverse(feeds);
                listAdapter.data.addAll(0, feeds);
                listAdapter.notifyDataSetChanged();
            }
            // Ends the pull-to-refresh spinner even when nothing new arrived.
            if (swipeRefreshLayout.isRefreshing()) {
                listAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar and hides any earlier error text before the download begins.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    txtError.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Runs on the AsyncTask worker thread, so every view change here is posted to the main looper.
     * Returns only items whose link was not yet stored for this site item; the result is empty
     * when the download or parsing fails.
     */
    private List<FeedData> downloadFeeds(String feedURL) {
        // One timestamp for the whole download: every row and the site item's loaded time receive
        // this value.
        loadTime = Utitlites.ConvertDateToLong(new Date());
        List<FeedData> feedDataList = new ArrayList<>();
        // Download from Server - JSon format
        if (siteItemSelected.getIsFavorite() == 2) {
            // IsFavorite 2 means the server API returns the feed already parsed as JSON, so no XML
            // handling is needed in this branch.
            HttpURLConnection conn = null;
            try {
                String urlSeverAPI = "http://newsapi.example/api/siteitems/";
                // The source URL passes through Utitlites.EncryptionString2 and goes into the
                // request path as a segment after the API base.
                String urlEncrypted = Utitlites.EncryptionString2(feedURL);
                feedURL = String.format("%1$s/%2$s", urlSeverAPI, urlEncrypted);
                conn = (HttpURLConnection) new URL(feedURL).openConnection();
                // The JSON reply is always read as UTF-8, whatever encoding is stored for the site
                // item.
                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "UTF-8"));
                Gson gson = new Gson();
                Type collectionType = new TypeToken<Feeds>() {
                }.getType();
                Feeds objFeeds = gson.fromJson(br, collectionType);
                List<FeedDataJson> feedDataJsonList = Arrays.asList(objFeeds.getFeeds());
                if (feedDataJsonList != null && feedDataJsonList.size() > 0) {
                    // Reversed before inserting, so rows reach the database in reverse order of
                    // the reply; onPostExecute reverses again for display.
                    Collections.reverse(feedDataJsonList);
                    FeedData feedData;
                    for (FeedDataJson json : feedDataJsonList) {
                        feedData = new FeedData();
                        feedData.setTitle(json.getTitle());
                        feedData.setLink(json.getLink());
                        feedData.setDescription(json.getDescription());
                        feedData.setLinkImage(json.getImgLink());
                        feedData.setLoadTime(loadTime);
                        feedData.setSiteID(siteItemSelected.getSiteID());
                        feedData.setSiteItemID(siteItemIDSelected);
                        // Duplicate check by link and site item id; an item is inserted and
                        // returned only when no stored row matches, so reloading the same reply
                        // adds nothing.
                        if (databaseHelper.getFeedDatabyLinkAndSiteItemID(json.getLink(), siteItemIDSelected).size() == 0) {
                            databaseHelper.InsertFeedData(feedData);
                            feedDataList.add(feedData);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure in connecting, reading or parsing ends up here; views may only be
                // touched on the main thread, hence the post to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        txtError.setVisibility(View.VISIBLE);
                        settings.setCheckUpdate(true);
                    }
                });
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            // Download XML/Json Feeds from Server
            try {
                String feedXML;
                HttpURLConnection conn = null;
                // IsFavorite 1 routes the first request through the server's home endpoint with
                // the encoding as a third path segment, "utf-8" when none is stored; any other
                // value requests the site's own URL directly.
                if (siteItemSelected.getIsFavorite() == 1) {
                    String urlSeverAPI = "http://newsapi.example/api/home";
                    String encoding;
                    if (siteItemSelected.getEncoding() != null && !siteItemSelected.getEncoding().isEmpty()) {
                        encoding = siteItemSelected.getEncoding();
                    } else encoding = "utf-8";
                    String urlEncypted = Utitlites.EncryptionString2(feedURL);
                    feedURL = String.format("%1$s/%2$s/%3$s", urlSeverAPI, urlEncypted, encoding);
                }
                try {
                    conn = (HttpURLConnection) new URL(feedURL).openConnection();
                    // These headers are sent only on this first request, not on the retry below.
                    conn.setRequestProperty("Accept", "application/json, text/html, application/xhtml+xml, */*");
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
                    InputStream inputStream = new BufferedInputStream((conn.getInputStream()));
                    // A stored encoding other than UTF-8, compared without case, is passed to the
                    // reader; a null encoding or "utf-8" uses the one-argument form.
                    if (siteItemSelected.getEncoding() != null && !siteItemSelected.getEncoding().equalsIgnoreCase("utf-8")) {
                        feedXML = Utitlites.convertStreamToString(inputStream, siteItemSelected.getEncoding());
                    } else {
                        feedXML = Utitlites.convertStreamToString(inputStream);
                    }
                } catch (Exception ex) {
                    // A failed first request leaves feedXML null, which checkingResultXML rejects,
                    // so the retry below runs.
                    feedXML = null;
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // Not a feed: retry the download through the server API
                if (!checkingResultXML(feedXML)) {
                    // The retry always builds its URL from the site item's stored URL, not from
                    // feedURL, which may already have been rewritten above; for an item already
                    // marked 1 both requests go to the same endpoint.
                    try {
                        String urlSeverAPI = "http://newsapi.example/api/home";
                        String encoding;
                        if (siteItemSelected.getEncoding() != null && !siteItemSelected.getEncoding().isEmpty()) {
                            encoding = siteItemSelected.getEncoding();
                        } else encoding = "utf-8";
                        String urlEncypted = Utitlites.EncryptionString2(siteItemSelected.getSiteItemURL());
                        feedURL = String.format("%1$s/%2$s/%3$s", urlSeverAPI, urlEncypted, encoding);
                        conn = (HttpURLConnection) new URL(feedURL).openConnection();
                        // A successful retry replaces feedXML even when its reply is not a feed;
                        // only an exception keeps the first download.
                        InputStream inputStream = new BufferedInputStream((conn.getInputStream()));
                        if (siteItemSelected.getEncoding() != null && !siteItemSelected.getEncoding().equalsIgnoreCase("utf-8")) {
                            feedXML = Utitlites.convertStreamToString(inputStream, siteItemSelected.getEncoding());
                        } else {
                            feedXML = Utitlites.convertStreamToString(inputStream);
                        }
                    } catch (Exception ex) {
                        // keep the previously downloaded content
                    }
                    finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    // Marks the item for the server route once that route yields a feed; the flag
                    // is saved only when a parse branch below calls UpdateSiteItem.
                    if (checkingResultXML(feedXML)) {
                        siteItemSelected.setIsFavorite(1);
                    }
                }
                // The encoding named in the XML is stored on the item and saved together with it
                // in the parse branches; a null feedXML, left when both requests failed, reaches
                // the outer catch by this point.
                String encoding = Utitlites.getEncodingOfXMLFile(feedXML);
                siteItemSelected.setEncoding(encoding);
                // Parser XML Rss
                if (feedXML.contains("<rss") || feedXML.contains("<rdf:RDF")) {
                    siteItemSelected.setLoadedTime(loadTime);
                    databaseHelper.UpdateSiteItem(siteItemSelected);
                    // Text scan rather than an XML parser: each pass finds the next item opening
                    // tag and its closing tag, then hands the text between them to FeedRSSParser.
                    int startIndex = feedXML.indexOf("<item");
                    int count = 0;
                    String itemContent;
                    // At most 100 items are scanned per download; count rises for duplicates too,
                    // so fewer than 100 may be added.
                    while (startIndex != -1 && count < 100) {
                        // An item without its closing tag, as in a download cut short, ends the scan.
                        int endIndex = feedXML.indexOf("</item>", startIndex);
                        if (endIndex == -1)
                            break;
                        // Six characters past the opening match skips "<item>" or "<item "
                        // ("<item" plus one), so the slice starts at the item's first child.
                        itemContent = Utitlites.SubString(feedXML, startIndex + 6, endIndex);
                        FeedData feed = new FeedData();
                        feed.setLink(FeedRSSParser.ParseLink(itemContent));
                        // The duplicate lookup uses the absolute form that the stored row holds.
                        if (databaseHelper.getFeedDatabyLinkAndSiteItemID(Utitlites.GetFullURL(feed.getLink(), siteItemSelected.getSiteItemURL()), siteItemIDSelected).size() == 0) {
                            feed.setTitle(FeedRSSParser.ParserTitle(itemContent));
                            feed.setPubDateString(FeedRSSParser.ParsePubDate(itemContent));
                            feed.setLoadTime(loadTime);
                            feed.setSiteID(siteItemSelected.getSiteID());
                            feed.setSiteItemID(siteItemSelected.getID());
                            // Trying to Get <enclosure> tag
                            String value = FeedRSSParser.ParseEnclosure(itemContent);
                            if (value != null)
                                feed.setLinkImage(value);
                            else {
                                //Trying to Get <media>Thumbnail tag
                                String value2 = FeedRSSParser.ParseThumbnail(itemContent);
                                if (value2 != null) {
                                    feed.setLinkImage(value2);
                                } else {
                                    // Trying to Get any Images in Text
                                    String img = Utitlites.getAllImageLinks(itemContent);
                                    // Image links ending up as ".gif" are ignored here, so the
                                    // description step below can still supply an image.
                                    if (img != null && !img.contains(".gif")) feed.setLinkImage(img);
                                }
                            }
                            value = FeedRSSParser.ParseDescription(itemContent);
                            if (value != null) {
                                // The description is searched for an image only when enclosure,
                                // thumbnail and item text gave none; failing that, the item text
                                // is scanned again with the same .gif rule.
                                if ((feed.getLinkImage() == null)) {
                                    String imageURL = Utitlites.GetImageUrl(value);
                                    feed.setLinkImage(imageURL);
                                    if (feed.getLinkImage() == null) {
                                        // Trying to Get any Images in Text
                                        String img = Utitlites.getAllImageLinks(itemContent);
                                        if (img != null && !img.contains(".gif"))
                                            feed.setLinkImage(img);
                                    }
                                }
                                feed.setDescription(value);
                            }
                            // Applied to every kept item before it is added, after title,
                            // description and image are set.
                            Utitlites.FixTitleAndDescription(feed);
                            feedDataList.add(feed);
                        }
                        // The next search starts at this item's closing tag, so text already
                        // consumed is never scanned twice.
                        startIndex = feedXML.indexOf("<item", endIndex);
                        count++;
                    }
                } else if (feedXML.contains("<feed>") || feedXML.contains("<feed ")) // Parser Atom Feeds
                {
                    siteItemSelected.setLoadedTime(loadTime);
                    databaseHelper.UpdateSiteItem(siteItemSelected);
                    int startIndex = feedXML.indexOf("<entry");
                    int count = 0;
                    String itemContent;
                    while (startIndex != -1 && count < 100) {
                        int endIndex = feedXML.indexOf("</entry>", startIndex);
                        if (endIndex == -1)
                            break;
                        // Seven characters skips "<entry>" or "<entry ".
                        itemContent = Utitlites.SubString(feedXML, startIndex + 7, endIndex);
                        FeedData feed = new FeedData();
                        // This parser writes the link, and possibly more fields, straight into
                        // feed rather than returning a value.
                        FeedAtomParser.ParseLink(itemContent, feed);
                        if (databaseHelper.getFeedDatabyLinkAndSiteItemID(Utitlites.GetFullURL(feed.getLink(), siteItemSelected.getSiteItemURL()), siteItemIDSelected).size() == 0) {
                            feed.setTitle(FeedAtomParser.ParseTitle(itemContent));
                            feed.setPubDateString(FeedAtomParser.ParsePubDate(itemContent));
                            feed.setLoadTime(loadTime);
                            feed.setSiteID(siteItemSelected.getSiteID());
                            feed.setSiteItemID(siteItemSelected.getID());
                            String value = FeedAtomParser.ParseDescription(itemContent);
                            if (value != null) {
                                // Atom entries get an image only from their description, and only
                                // if ParseLink left none.
                                if ((feed.getLinkImage() == null)) {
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
                }// Parse Sitemap XML
                else if (feedXML.contains("urlset")) {
                    siteItemSelected.setLoadedTime(loadTime);
                    databaseHelper.UpdateSiteItem(siteItemSelected);
                    int startIndex = feedXML.indexOf("<url>");
                    int count = 0;
                    String itemContent;
                    while (startIndex != -1 && count < 100) {
                        int endIndex = feedXML.indexOf("</url>", startIndex);
                        if (endIndex == -1)
                            break;
                        // "<url>" is exactly five characters, so the slice starts right after the
                        // opening tag.
                        itemContent = Utitlites.SubString(feedXML, startIndex + 5, endIndex);
                        FeedData feed = new FeedData();
                        String link = SitemapParser.ParseLink(itemContent);
                        if (databaseHelper.getFeedDatabyLinkAndSiteItemID(link, siteItemIDSelected).size() == 0) {
                            feed.setTitle(SitemapParser.ParseTitle(itemContent));
                            feed.setPubDateString(SitemapParser.ParsePubDate(itemContent));
                            feed.setLoadTime(loadTime);
                            feed.setLink(link);
                            feed.setSiteID(siteItemSelected.getSiteID());
                            feed.setSiteItemID(siteItemSelected.getID());
                            feedDataList.add(feed);
                        }
                        startIndex = feedXML.indexOf("<url>", endIndex);
                        count++;
                    }
                }
                // can't parse the file
                else {
                    // Unrecognised content adds nothing, leaves the item's loaded time unchanged
                    // and sets the check-update flag.
                    settings.setCheckUpdate(true);
                }
            } catch (Exception ex) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        txtError.setVisibility(View.VISIBLE);
                        settings.setCheckUpdate(true);
                    }
                });
            }
            // Make relative URL in feed is full URL
            try {
                // Trace: items parsed as A, B, C become C, B, A, are inserted in that order and
                // returned that way; onPostExecute restores A, B, C for display.
                Collections.reverse(feedDataList);
                for (FeedData f : feedDataList) {
                    // Relative links are resolved against the site item's URL before storage,
                    // matching the absolute form the duplicate checks above look up.
                    f.setLink(Utitlites.GetFullURL(f.getLink(), siteItemSelected.getSiteItemURL()));
                    // Image links of 10 characters or fewer are kept as they are, not resolved.
                    if (f.getLinkImage() != null && f.getLinkImage().length() > 10)
                        f.setLinkImage(Utitlites.GetFullURL(f.getLinkImage(), siteItemSelected.getSiteItemURL()));
                    // Only rows with a link longer than 10 and a title longer than 5 characters
                    // are stored; a row titled "News" is still returned and shown but not saved,
                    // so a later download can offer it again.
                    if (f.getLink() != null && f.getLink().length() > 10 && f.getTitle() != null && f.getTitle().length() > 5)
                        databaseHelper.InsertFeedData(f);
                }
            } catch (Exception ex) {
                Log.e("EEE", String.valueOf(ex.getMessage()));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        txtError.setVisibility(View.VISIBLE);
                        settings.setCheckUpdate(true);
                    }
                });
            }
        }
        return feedDataList;
    }

    /**
     * Accepts text that, lowercased, contains an RSS, RDF or Atom feed opening tag; anything else,
     * including null or a thrown exception, counts as not a feed. A sitemap fails this check, so a
     * direct sitemap download always triggers the server retry and survives only if that retry
     * throws.
     */
    private boolean checkingResultXML(String feedXML) {
        try {
            if (feedXML != null && feedXML != ""
                    && (feedXML.toLowerCase().contains("<rss") || feedXML.toLowerCase().contains("<rdf")
                    || feedXML.toLowerCase().contains("<feed>") || feedXML.toLowerCase().contains("<feed "))) {
                return true;
            } else return false;
        } catch (Exception e) {
            return false;
        }
    }
}
