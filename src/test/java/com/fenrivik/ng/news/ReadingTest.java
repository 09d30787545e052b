/*
 * Opens DetailSiteActivity and SearchResultsActivity under Robolectric against a local server and
 * a database the tests fill, checking tabs and the drawer, feed downloads in several formats, row
 * actions, image modes, the options menu and search. storeSite and storeLoadedSite write sites and
 * items, and row builds FeedData whose server-relative paths become absolute under HOST.
 * downloadsAfter holds every AsyncTask a screen starts until the screen's own setup has run, then
 * releases them in order and settles; openSite and turnTo go through it. frames, page, feedList
 * and shown read what each pager page displays.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a newspaper, its feeds, the item actions, the reading options and search. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * Server root; every stored item and row URL is built from it.
     */
    static final String HOST = "http://localhost:8765/";
    /**
     * Groups of four as storeSite reads them: name, server path, is_direct value, encoding; the
     * three groups become three tabs in this order.
     */
    static final String[] COURIER = {"Top stories", "feeds/courier-top.xml", "0", "utf-8",
            "Regions", "feeds/courier-regions.rdf", "1", "iso-8859-1", "Opinion", "pages/courier.html", "0", "utf-8"};
    DatabaseHelper db;
    Settings settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        settings = new Settings(RuntimeEnvironment.getApplication());
    }

    /** Stores a newspaper as the newspaper choice does; items are name, path, is_direct, encoding. */
    static int storeSite(DatabaseHelper db, String name, String... items) {
        // Only the name is set on the site before insertion; the returned Site carries the id the
        // items need.
        Site site = new Site();
        site.SetSiteName(name);
        site = db.InsertSite(site);
        // items.length must be a multiple of four, or items[i + 3] throws; i / 4 gives positions
        // 0, 1, 2 for i = 0, 4, 8.
        for (int i = 0; i < items.length; i += 4) {
            SiteItem item = new SiteItem();
            item.setSiteID(site.getID());
            item.setSiteItemName(items[i]);
            item.setSiteItemNameBackup(items[i]);
            item.setSiteItemURL(HOST + items[i + 1]);
            item.setSiteItemURLBackup(HOST + items[i + 1]);
            // The third value of each group is parsed with Integer.parseInt and stored through
            // setIsFavorite.
            item.setIsFavorite(Integer.parseInt(items[i + 2]));
            item.setEncoding(items[i + 3]);
            item.setPosition(i / 4);
            item.setIsDefault(1);
            db.InsertSiteItem(item);
        }
        return site.getID();
    }

    /** A site whose one item was loaded just now, so only these stored rows show. */
    int storeLoadedSite(String name, FeedData... rows) {
        // One item with the path feeds/<name>.xml; stamping its loaded time with now keeps the
        // screen from downloading it, as feedItemActions checks.
        int siteId = storeSite(db, name, name, "feeds/" + name + ".xml", "0", "utf-8");
        SiteItem item = db.getSiteItemsBySiteID(siteId).get(0);
        item.setLoadedTime(Utitlites.ConvertDateToLong(new Date()));
        db.UpdateSiteItem(item);
        for (FeedData row : rows) {
            // Rows take the item's id before insertion so they land on that item's page.
            row.setSiteItemID(item.getID());
            db.InsertFeedData(row);
        }
        return siteId;
    }

    static FeedData row(String title, String link, String image) {
        FeedData row = new FeedData();
        row.setTitle(title);
        row.setLink(HOST + link);
        row.setDescription("About " + title);
        // A null image stays null instead of becoming HOST followed by null, so image-less rows
        // have no image link.
        row.setLinkImage(image == null ? null : HOST + image);
        return row;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the lifecycle through resume, and settle lets posted work run.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    static DetailSiteActivity openSite(int siteId) {
        // Opening inside downloadsAfter lets each page read its stored rows before its download
        // finishes.
        return downloadsAfter(() -> open(DetailSiteActivity.class, new Intent().putExtra("SITE_ID", siteId)));
    }

    /** Lets the screen finish its own work before the downloads it started run, as a network
     * slower than this local server would; a page reads its stored rows after starting its download. */
    static <T> T downloadsAfter(Supplier<T> screenWork) {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask executed while screenWork runs is appended to held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T screen = screenWork.get();
        // The override is cleared before replay, then held tasks go to SERIAL_EXECUTOR in the
        // order they were started and settle runs them and their results.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        TestSupport.settle();
        return screen;
    }

    /** Draws and advances the clock so that layouts and the drawer's slide finish. */
    static void frames(Activity activity) {
        // A 320 by 470 bitmap gives the decor view something to draw into; 30 rounds of drawing
        // plus 20 ms of looper time, 600 ms in all, let layouts and the drawer's slide complete.
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static View page(DetailSiteActivity activity, int position) {
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<item id>, the item
        // id being the position by default; a page not yet created gives null here and getView
        // throws NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    static ListView feedList(DetailSiteActivity activity, int position) {
        return (ListView) page(activity, position).findViewById(R.id.listFeed);
    }

    static List<FeedData> shown(ListView list) {
        List<FeedData> rows = new ArrayList<>();
        // Reads rows from the adapter rather than child views, so rows scrolled off screen count
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((FeedData) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Swipes to the page and lets its download finish. */
    static List<FeedData> turnTo(DetailSiteActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Changing page inside downloadsAfter holds the page's download until the page has shown
        // its stored rows.
        downloadsAfter(() -> { pager.setCurrentItem(position); return pager; });
        return shown(feedList(activity, position));
    }

    /** Pulls the page's list down and lets its download finish. */
    static SwipeRefreshLayout refresh(DetailSiteActivity activity, int position) throws Exception {
        // setRefreshing(true) does not call the listener, so the private mListener field is read
        // by reflection and onRefresh called as a pull gesture would.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page(activity, position).findViewById(R.id.activity_main_swipe_refresh_layout);
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestSupport.settle();
        return swipe;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean bold(View title) {
        Typeface typeface = ((TextView) title).getTypeface();
        // A null typeface counts as not bold; otherwise the BOLD bit of its style decides.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void readNewspaperHasTabsAndDrawerWithCounts() {
        int siteId = storeSite(db, "Daily Courier", COURIER);
        DetailSiteActivity activity = openSite(siteId);
        assertEquals("Daily Courier", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The tab strip's first child holds one view per tab, in item position order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Regions", ((TextView) tabs.getChildAt(1)).getText().toString());

        // Marking one of the four Top stories rows read makes its drawer counter 3/4, unread over
        // total; Regions has two unread rows and the Opinion page none.
        FeedData read = shown(feedList(activity, 0)).get(0);
        read.setIsRead(1);
        db.UpdateFeedData(read);
        // The menu icon opens the drawer, whose slide only completes once frames advances the
        // clock.
        activity.findViewById(R.id.ic_menu).performClick();
        frames(activity);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        assertEquals("Top stories", text(drawer.getChildAt(0), R.id.title));
        assertEquals("3/4", text(drawer.getChildAt(0), R.id.counter));
        assertEquals("2/2", text(drawer.getChildAt(1), R.id.counter));
        assertEquals("0/0", text(drawer.getChildAt(2), R.id.counter));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Picking drawer entry 2 moves the pager there, and moving the pager to 1 checks entry 1,
        // so the two stay in step.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, drawer.getCheckedItemPosition());
    }

    @Test
    public void readFeedStoresNewItemsOnlyAndRefreshes() throws Exception {
        DetailSiteActivity activity = openSite(storeSite(db, "Daily Courier", COURIER));
        ListView list = feedList(activity, 0);
        List<FeedData> rows = shown(list);
        assertEquals(4, rows.size());
        assertEquals("Lagos opens new rail line to the airport", text(list.getChildAt(0), R.id.title));
        assertEquals(HOST + "feeds/img/blue.png", rows.get(0).getLinkImage());
        assertEquals(HOST + "feeds/img/green.png", rows.get(1).getLinkImage());
        assertEquals(HOST + "feeds/img/orange.png", rows.get(2).getLinkImage());
        assertEquals(HOST + "pages/courier.html#book-fair", rows.get(3).getLink());
        // The site item id keys the stored-row count after the refresh.
        int itemId = rows.get(0).getSiteItemID();

        // pull to refresh after one stored item went: only that one comes back
        db.DeleteFeedData(db.getFeedDatabyLinkAndSiteItemID(HOST + "pages/courier.html#rail", itemId).get(0));
        // The spinner ends off, the database is back to four rows, and the list shows five: the
        // returned rail row on top plus the four already shown.
        assertFalse(refresh(activity, 0).isRefreshing());
        assertEquals(4, db.getFeedDatabySiteItemID(itemId).size());
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(HOST + "pages/courier.html#rail", shown(list).get(0).getLink());

        // Scrolling to row 4 and drawing moves the list off the top; the floating button must
        // bring the first visible position back to 0.
        list.setSelection(4);
        frames(activity);
        assertTrue(list.getFirstVisiblePosition() > 0);
        page(activity, 0).findViewById(R.id.fab).performClick();
        frames(activity);
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void feedFormatsTheServerApiAndFailures() throws Exception {
        // Eight pages, one per case, at positions 0 to 7 in group order; third values 1 and 2 go
        // with the API routes named in the comments below.
        int siteId = storeSite(db, "Mixed", "Regions", "feeds/courier-regions.rdf", "1", "iso-8859-1",
                "Tribune", "feeds/tribune.atom", "0", "utf-8", "Herald", "feeds/herald-sitemap.xml", "0", "",
                "Pulse", "feeds/pulse.xml", "2", "utf-8", "Opinion", "pages/courier.html", "0", "utf-8",
                "Missing", "feeds/missing.xml", "0", "utf-8", "Missing JSON", "feeds/gone.xml", "2", "utf-8",
                "Cut short", "feeds/cut-short.xml", "0", "utf-8");
        DetailSiteActivity activity = openSite(siteId);
        // RDF in ISO-8859-1 through /api/home
        List<FeedData> rdf = shown(feedList(activity, 0));
        assertEquals(2, rdf.size());
        assertEquals("Enugu café owners welcome longer market hours", rdf.get(0).getTitle());
        // Atom: rel=alternate link with an enclosure image; a link without rel with an image in CDATA content
        List<FeedData> atom = turnTo(activity, 1);
        assertEquals(HOST + "pages/tribune.html#budget", atom.get(0).getLink());
        assertEquals(HOST + "feeds/img/red.png", atom.get(0).getLinkImage());
        assertEquals(HOST + "pages/tribune.html#ferry", atom.get(1).getLink());
        assertEquals(HOST + "feeds/img/blue.png", atom.get(1).getLinkImage());
        assertEquals("Boats carry commuters again from Ikorodu to Marina.", atom.get(1).getDescription());
        // a relative href is stored absolute, and refreshes find it again
        assertEquals(HOST + "pages/tribune.html#markets", atom.get(2).getLink());
        // Two refreshes must leave exactly three stored rows, so the relative href, made absolute
        // each time, matches the stored link instead of adding a duplicate.
        refresh(activity, 1);
        refresh(activity, 1);
        assertEquals(3, db.getFeedDatabySiteItemID(atom.get(0).getSiteItemID()).size());
        // a one-line news sitemap with encoding "": no feed, so it comes again through /api/home
        List<FeedData> sitemap = turnTo(activity, 2);
        assertEquals(2, sitemap.size());
        assertEquals("Power supply improves in Port Harcourt", sitemap.get(0).getTitle());
        assertEquals(HOST + "pages/herald.html#power", sitemap.get(0).getLink());
        // JSON items from /api/siteitems
        List<FeedData> json = turnTo(activity, 3);
        assertEquals(3, json.size());
        assertEquals(HOST + "pages/pulse.html#buses", json.get(1).getLink());
        assertEquals(HOST + "feeds/img/orange.png", json.get(1).getLinkImage());
        // Three stored rows for the three JSON items.
        assertEquals(3, db.getFeedDatabySiteItemID(json.get(0).getSiteItemID()).size());
        // a page that is no feed even through the API: nothing stored, due again next time
        assertEquals(0, turnTo(activity, 4).size());
        // Loaded time stays 0 so the page is due again, check-update is on, and the error line
        // stays hidden because an empty result is not a failure.
        assertEquals(0, db.getSiteItemsBySiteID(siteId).get(4).getLoadedTime());
        assertTrue(settings.getCheckUpdate());
        assertEquals(View.GONE, page(activity, 4).findViewById(R.id.txtError).getVisibility());
        // failures show the error line
        turnTo(activity, 5);
        // Page 6 shows its error without being turned to, since the pager had already created it
        // beside page 5 and its download ran with the others; the progress bar is hidden once the
        // error shows.
        assertEquals(View.VISIBLE, page(activity, 5).findViewById(R.id.txtError).getVisibility());
        assertEquals(View.VISIBLE, page(activity, 6).findViewById(R.id.txtError).getVisibility());
        assertEquals(View.GONE, page(activity, 5).findViewById(R.id.progessBar).getVisibility());
        // a download cut short in its last item gives the whole items, once
        assertEquals(1, turnTo(activity, 7).size());
    }

    /** A failing download that ends after its page went away still records the failure. */
    @Test
    public void failingDownloadAfterThePageWentAway() {
        List<Runnable> held = new ArrayList<>();
        // Holding tasks keeps the download from running until the activity has been paused,
        // stopped and destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        int siteId = storeSite(db, "Gone", "Missing", "feeds/missing.xml", "0", "utf-8");
        Robolectric.buildActivity(DetailSiteActivity.class, new Intent().putExtra("SITE_ID", siteId)).setup().pause().stop().destroy();
        // An indexed loop, because a held task may start another and add it to held, which a
        // for-each would reject with ConcurrentModificationException.
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Check-update being on afterwards shows the failure was recorded although no page
        // remains.
        assertTrue(settings.getCheckUpdate());
    }

    @Test
    public void feedItemActions() {
        String link = HOST + "pages/courier.html#rail";
        DetailSiteActivity activity = openSite(storeLoadedSite("courier-top", row("Lagos opens new rail line", "pages/courier.html#rail", null)));
        assertEquals(1, feedList(activity, 0).getCount()); // loaded just now: its feed is not downloaded
        View rowView = feedList(activity, 0).getChildAt(0);
        View title = rowView.findViewById(R.id.title);
        // An unread row has a bold title; tapping it opens the in-app browser with the link, marks
        // the row read in the database and drops the bold at once.
        assertTrue(bold(title));
        title.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.thefinestartist.finestwebview.FinestWebViewActivity", browser.getComponent().getClassName());
        assertEquals(link, browser.getStringExtra("url"));
        assertFalse(bold(title));
        assertEquals(1, db.getAllFeedData().get(0).getIsRead());

        // The favorite icon toggles: one tap stores the row as favorite, a second clears it.
        rowView.findViewById(R.id.img_favorite).performClick();
        assertEquals(1, db.getFeedDatabyIsFavorite(1).size());
        rowView.findViewById(R.id.img_favorite).performClick();
        assertEquals(0, db.getFeedDatabyIsFavorite(1).size());

        rowView.findViewById(R.id.img_share).performClick();
        // The share tap starts a chooser whose EXTRA_INTENT is a SEND intent with the link as
        // text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        View description = rowView.findViewById(R.id.description);
        // Descriptions start hidden and the expand icon shows them.
        assertEquals(View.GONE, description.getVisibility());
        rowView.findViewById(R.id.img_expand).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());

        // With the external-browser setting on, tapping the description sends a VIEW intent with
        // the link instead of opening the in-app browser.
        settings.setIsExtralWebBrowser(true);
        description.performClick();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(link, external.getDataString());
    }

    @Test
    public void imagesPerImageSetting() {
        FeedData kept = row("Stored image row", "pages/a.html#kept", "feeds/img/none.png");
        // The bytes of a 4 by 4 bitmap stored with the row are what it shows, since its none.png
        // URL is not expected to be fetched.
        kept.setImageArray(Utitlites.ConvertBitmapToByteArray(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        int siteId = storeLoadedSite("courier-top", kept, row("Blue image row", "pages/a.html#blue", "feeds/img/blue.png"));
        // mode 2 loads without keeping; kept bytes show without a download
        settings.setChooseImage(2);
        ListView list = feedList(openSite(siteId), 0);
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.imgFeedImage)).getDrawable());
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.imgFeedImage)).getDrawable());
        // The blue row's image showed, but in mode 2 its bytes are not stored in the database.
        assertNull(db.getFeedDatabyIsFavorite(0).get(0).getImageArray());
        // mode 1 loads and keeps
        settings.setChooseImage(1);
        // getView with a null convertView builds a fresh row, so the new mode applies without
        // reopening the screen; settle lets the image download and its storing finish.
        ImageView blue = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgFeedImage);
        TestSupport.settle();
        assertNotNull(blue.getDrawable());
        assertNotNull(db.getFeedDatabyIsFavorite(0).get(0).getImageArray());
        // mode 0 shows none
        settings.setChooseImage(0);
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.imgFeedImage).getVisibility());
    }

    @Test
    public void readingOptionsMenu() {
        int siteId = storeLoadedSite("courier-top", row("Lagos opens new rail line", "pages/courier.html#rail", "feeds/img/blue.png"));
        DetailSiteActivity activity = openSite(siteId);
        shadowOf(activity).clickMenuItem(R.id.action_edit_fontsize);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The font size dialog starts at entry 0; entry 2 gives the title size 20 checked below,
        // image entry 0 hides images and collapse entry 1 shows descriptions.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        shadowOf(activity).clickMenuItem(R.id.action_edit_downloadimage);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).clickMenuItem(R.id.action_edit_collapse_expand);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        ListView list = feedList(activity, 0);
        // A fresh row view picks up all three choices without reopening the screen.
        View rowView = list.getAdapter().getView(0, null, list);
        assertEquals(20f, ((TextView) rowView.findViewById(R.id.title)).getTextSize(), 0.01f);
        assertEquals(View.VISIBLE, rowView.findViewById(R.id.description).getVisibility());
        assertEquals(View.GONE, rowView.findViewById(R.id.imgFeedImage).getVisibility());

        // The edit action opens EditSiteActivity for the open site.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSiteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(siteId, edit.getIntExtra("SITE_ID", 0));
    }

    @Test
    public void searchListsStoredMatchesAndUpReturnsToTheSite() throws Exception {
        // With another site stored first, the title check after Up shows the return goes to the
        // searched site, not the first stored one.
        storeSite(db, "Daily Courier", COURIER);
        int siteId = storeLoadedSite("graphic", row("Black Stars begin training camp", "pages/graphic.html#camp", null),
                row("Cocoa farmers get a higher price", "pages/graphic.html#cocoa", null));
        DetailSiteActivity site = openSite(siteId);
        Toolbar toolbar = (Toolbar) site.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("cocoa", true);

        // Android delivers the submitted query to the screen that the manifest names as the
        // site's default searchable; Robolectric's search service does not, so it is started here.
        ActivityInfo info = site.getPackageManager().getActivityInfo(new ComponentName(site, DetailSiteActivity.class), PackageManager.GET_META_DATA);
        // The manifest meta-data names SearchResultsActivity as the target, which this pins before
        // starting it by hand with the same query.
        assertEquals(".SearchResultsActivity", info.metaData.getString("android.app.default_searchable"));
        SearchResultsActivity results = open(SearchResultsActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cocoa"));
        ListView list = (ListView) results.findViewById(R.id.list);
        // Only the cocoa row matches out of the two stored rows.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cocoa farmers get a higher price", text(list.getChildAt(0), R.id.title));

        // Up starts an intent for DetailSiteActivity; opening it shows graphic, so the intent
        // carried that site's id.
        shadowOf(results).clickMenuItem(android.R.id.home);
        DetailSiteActivity back = open(DetailSiteActivity.class, shadowOf(results).getNextStartedActivity());
        assertEquals("graphic", ((Toolbar) back.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
