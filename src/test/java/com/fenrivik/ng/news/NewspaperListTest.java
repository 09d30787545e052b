/*
 * Drives MainActivity under Robolectric against sites the test stores in the database and a
 * country list file written to disk, checking the newspaper list, its row menu, drag reordering,
 * the list-update offer and the what's-new and rating dialogs. Each test builds the activity
 * through startMain, which calls TestSupport.settle afterwards, then reads the screen through
 * helpers that collect names from row views or find the newest open dialog holding a given view
 * id. The list file's bytes are saved before each test and written back after it, because
 * newerListOnServer replaces them with the version 2 list. Tests not about the start dialogs call
 * quietDialogs first so those dialogs do not appear.
 */
package com.fenrivik.ng.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.AppRater;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The newspaper list, its update check, and the rating and what's-new dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NewspaperListTest {
    /**
     * Base URLs on the server started in setUp: PAGES for newspaper pages and FEEDS for feed
     * files, so the URLs stored by storeFour match those inside NEWER.
     */
    private static final String PAGES = "http://localhost:8765/pages/";
    private static final String FEEDS = "http://localhost:8765/feeds/";
    /** Version 2: Courier changed (Opinion gone, Regions added), Kano Star new, Herald removed, Tribune dropped. */
    private static final String NEWER = "{\"version\":2,\"sites\":["
            + "{\"name\":\"Daily Courier\",\"url\":\"" + PAGES + "courier.html\",\"is_default\":1,\"modify\":1,\"icon\":\"courier.png\",\"is_leaf\":0,\"feeds\":["
            + "{\"name\":\"Top stories\",\"url\":\"" + FEEDS + "courier-top.xml\",\"is_direct\":0,\"encoding\":\"utf-8\"},"
            + "{\"name\":\"Regions\",\"url\":\"" + FEEDS + "courier-regions.rdf\",\"is_direct\":1,\"encoding\":\"iso-8859-1\"}]},"
            + "{\"name\":\"Kano Star\",\"url\":\"" + PAGES + "kano.html\",\"is_default\":1,\"modify\":0,\"icon\":\"pulse.png\",\"is_leaf\":1,\"feeds\":[]},"
            + "{\"name\":\"The Herald\",\"url\":\"" + PAGES + "herald.html\",\"is_default\":1,\"modify\":2,\"icon\":\"herald.png\",\"is_leaf\":1,\"feeds\":[]},"
            + "{\"name\":\"Abuja Pulse\",\"url\":\"" + PAGES + "pulse.html\",\"is_default\":1,\"modify\":0,\"icon\":\"pulse.png\",\"is_leaf\":1,\"feeds\":[]}]}";

    /**
     * Application context shared by the database helper, the settings and the preferences written
     * in quietDialogs.
     */
    private Context context;
    private DatabaseHelper db;
    private Settings settings;

    /**
     * The ng list file under TestSupport.DATA; writing NEWER into it is what brings up the update
     * offer, so original keeps its bytes for restoreServedList.
     */
    private final File served = new File(TestSupport.DATA, "ng/database.txt");
    private byte[] original;

    /**
     * Starts the server before anything reads from it, and saves the list file before any test can
     * overwrite it.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(context);
        settings = new Settings(context);
        original = Files.readAllBytes(served.toPath());
    }

    @After
    public void restoreServedList() throws Exception {
        // Runs after each test even when it fails, so a later test does not start with the version
        // 2 list on disk.
        Files.write(served.toPath(), original);
    }

    /** Four stored sites, checking on and due, and the server offering version 2. */
    private void newerListOnServer() throws Exception {
        // Silences the start dialogs so the update offer is the only one looked for; the four
        // stored sites are what the offer's New, Update and Delete lines are measured against.
        quietDialogs();
        storeFour();
        settings.setCheckUpdate(true);
        settings.setCountryCodeSelected("ng");
        Files.write(served.toPath(), NEWER.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each site gets the courier icon bytes, a user position and one SiteItem per name and URL
     * pair, with the same text in each value and its backup field.
     */
    private void store(String name, String url, int position, String... items) throws Exception {
        byte[] icon = Files.readAllBytes(new File(TestSupport.DATA, "ng/Icons/courier.png").toPath());
        Site site = db.InsertSite(new Site(name, url, 0, position, 1, null, icon, "ng"));
        // items must hold name and URL pairs: with an odd count, items[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < items.length; i += 2) {
            // i / 2 is the item's position, so pairs at i = 0 and i = 2 get positions 0 and 1.
            SiteItem item = new SiteItem(site.getID(), items[i], items[i], items[i + 1], items[i + 1], i / 2, 1, 0, 0, 0);
            item.setIsHide(0);
            db.InsertSiteItem(item);
        }
    }

    /**
     * Positions 0 to 3 fix the shown order; the Courier gets two items so the version 2 list has
     * something to change, the others one each.
     */
    private void storeFour() throws Exception {
        store("Daily Courier", PAGES + "courier.html", 0, "Top stories", FEEDS + "courier-top.xml", "Opinion", PAGES + "courier.html");
        store("Lagos Tribune", FEEDS + "tribune.atom", 1, "Lagos Tribune", FEEDS + "tribune.atom");
        store("The Herald", PAGES + "herald.html", 2, "News", FEEDS + "herald-sitemap.xml");
        store("Abuja Pulse", PAGES + "pulse.html", 3, "Latest", FEEDS + "pulse.xml");
    }

    /** The what's-new and rating dialogs stay away. */
    private void quietDialogs() {
        // With version_number 1 in the rater's preferences the what's-new dialog stays away, as
        // ratingAndWhatsNew shows by leaving this call out; commit writes at once, so the activity
        // built next reads it.
        context.getSharedPreferences(AppRater.PRIVATE_PREF, 0).edit().putInt("version_number", 1).commit();
        settings.setRatingDontShow(true);
    }

    private MainActivity startMain() {
        // setup runs the lifecycle through resume; settle then lets the list load and any start
        // dialogs appear before assertions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static ListView siteList(MainActivity activity) {
        // The site list fragment's root view is the ListView itself, hence the direct cast.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.siteListFragment).getView();
    }

    /**
     * Reads names from the row views actually laid out, not from the adapter, so the check covers
     * what the user sees.
     */
    private static List<String> shownNames(MainActivity activity) {
        ListView list = siteList(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtSiteName)).getText().toString());
        }
        return names;
    }

    /**
     * Order as getAllSite returns it, compared with the shown order to prove a change was saved.
     */
    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (Site site : db.getAllSite()) {
            names.add(site.GetSiteName());
        }
        return names;
    }

    /** The latest dialog still showing that holds a view with this id, or null. */
    private static Dialog showing(int viewId) {
        // Later matches overwrite found, so the most recently shown open dialog wins; closed
        // dialogs and those lacking viewId are skipped, and with no match null comes back.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                found = dialog;
            }
        }
        return found;
    }

    /** Opens a row's menu and picks an entry (0 edit, 1 delete, 2 reorder). */
    private void rowMenu(MainActivity activity, int row, int entry) {
        // The row's popup button opens a PopupWindow whose content is a ListView of entries;
        // clicking position entry picks one, and idling the looper runs whatever that choice
        // posted.
        siteList(activity).getChildAt(row).findViewById(R.id.button_popup).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, entry, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rows with icons, a tap opens the site, the row menu edits, deletes after asking, tells how to reorder. */
    @Test
    public void newspaperList() throws Exception {
        quietDialogs();
        storeFour();
        MainActivity activity = startMain();
        ListView list = siteList(activity);
        assertEquals("[Daily Courier, Lagos Tribune, The Herald, Abuja Pulse]", shownNames(activity).toString());
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.imgSiteImage)).getDrawable());
        // Index 1 is Lagos Tribune by the positions given in storeFour.
        int tribune = db.getAllSite().get(1).getID();

        // A plain tap on row 1 must start DetailSiteActivity with that site's id in SITE_ID.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailSiteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(tribune, open.getIntExtra("SITE_ID", -1));

        // Menu entry 0 opens EditSiteActivity for the same id.
        rowMenu(activity, 1, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditSiteActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(tribune, edit.getIntExtra("SITE_ID", -1));

        // Entry 2 starts nothing and only shows a toast about reordering.
        rowMenu(activity, 1, 2);
        assertEquals(context.getString(R.string.reordering_newspaper), ShadowToast.getTextOfLatestToast());

        // Entry 1 asks first; the negative button must leave all four sites in place.
        rowMenu(activity, 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete Lagos Tribune?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(4, db.getAllSite().size());
        // Asking again and confirming deletes the site and its items, and the row leaves the shown
        // list without restarting the activity.
        rowMenu(activity, 1, 1);
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lagos Tribune was deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("[Daily Courier, The Herald, Abuja Pulse]", storedNames().toString());
        assertTrue(db.getSiteItemsBySiteID(tribune).isEmpty());
        assertEquals("[Daily Courier, The Herald, Abuja Pulse]", shownNames(activity).toString());
    }

    /** A long press and drag moves a row, and the order is stored. */
    @Test
    public void dragReorderIsKept() throws Exception {
        quietDialogs();
        storeFour();
        MainActivity activity = startMain();
        ListView list = siteList(activity);
        // All events share one down time; the ACTION_DOWN y is the middle of row 0, the Courier.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, list.getChildAt(0).getHeight() / 2f, 0));
        // One second of looper time lets the long press fire before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Moving to the middle of row 1 and then row 2 carries the Courier past Tribune and
        // Herald, giving the order checked below while the finger is still down.
        for (int row = 1; row <= 2; row++) {
            View target = list.getChildAt(row);
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, target.getTop() + target.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[Lagos Tribune, The Herald, Daily Courier, Abuja Pulse]", shownNames(activity).toString());
        // Lifting the finger stores the order; the fresh activity shows it too, so it was read
        // back from the database.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("[Lagos Tribune, The Herald, Daily Courier, Abuja Pulse]", storedNames().toString());
        assertEquals("[Lagos Tribune, The Herald, Daily Courier, Abuja Pulse]", shownNames(startMain()).toString());
    }

    /** A newer server list is offered with its new, changed and removed sites; Update now applies it. */
    @Test
    public void updateNowAppliesNewerList() throws Exception {
        newerListOnServer();
        MainActivity activity = startMain();
        // A nonzero check date shows the check ran during start.
        assertNotEquals(0L, (long) settings.getUpdateCheckDate());
        Dialog dialog = showing(R.id.txtMoreDetail);
        assertEquals("\n - New: Kano Star \n - Update: Daily Courier \n - Delete: The Herald,Lagos Tribune \n",
                ((TextView) dialog.findViewById(R.id.txtMoreDetail)).getText().toString());

        // Update now drops Tribune and Herald, appends Kano Star last and gives the Courier the
        // version 2 items Top stories and Regions.
        dialog.findViewById(R.id.btnUpdateNow).performClick();
        TestSupport.settle();
        assertFalse(dialog.isShowing());
        assertEquals("[Daily Courier, Abuja Pulse, Kano Star]", storedNames().toString());
        assertEquals("[Daily Courier, Abuja Pulse, Kano Star]", shownNames(activity).toString());
        List<String> items = new ArrayList<>();
        for (SiteItem item : db.getSiteItemsBySiteID(db.getAllSite().get(0).getID())) {
            items.add(item.getSiteItemName());
        }
        assertEquals("[Top stories, Regions]", items.toString());
        // Kano Star gets an icon and one item although its feeds array is empty; the stored
        // version then becomes 2 and checking is turned off.
        assertNotNull(db.getAllSite().get(2).GetIconArray());
        assertEquals(1, db.getSiteItemsBySiteID(db.getAllSite().get(2).getID()).size());
        assertEquals(2, settings.getDatabaseVersion());
        assertFalse(settings.getCheckUpdate());
    }

    /** The update offer's answers: Remind later closes and asks again; No thanks ignores that version; same version or not due: nothing. */
    @Test
    public void updateCheckDecision() throws Exception {
        newerListOnServer();
        startMain();
        Dialog dialog = showing(R.id.txtMoreDetail);
        // Remind later closes without ignoring any version, so the ignore key stays 0.
        dialog.findViewById(R.id.btnRemindLate).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, settings.getDatabaseVersionIgnoreKey());

        // The check date from the previous start makes this start, within a day, skip the check.
        startMain();
        assertNull("not due within a day", showing(R.id.txtMoreDetail));

        // Zeroing the date makes the check due again.
        settings.setUpdateCheckDate(0);
        startMain();
        dialog = showing(R.id.txtMoreDetail);
        // No thanks records version 2 as ignored, and the next due check offers nothing.
        dialog.findViewById(R.id.btnNoThanks).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, settings.getDatabaseVersionIgnoreKey());

        settings.setUpdateCheckDate(0);
        startMain();
        assertNull("ignored version", showing(R.id.txtMoreDetail));

        // With nothing ignored but the stored version already 2, no offer appears and the four
        // sites stay untouched.
        settings.setDatabaseVersionIgnoreKey(0);
        settings.setDatabaseVersion(2);
        settings.setUpdateCheckDate(0);
        startMain();
        assertNull("same version", showing(R.id.txtMoreDetail));
        assertEquals(4, db.getAllSite().size());
    }

    /** What's new once per version; the rating prompt until the user rates or declines. */
    @Test
    public void ratingAndWhatsNew() {
        startMain();
        // Without quietDialogs the what's-new dialog shows first; the rating dialog is looked for
        // only after it is dismissed and work settles.
        Dialog whatsNew = showing(R.id.textViewWhatNew);
        assertEquals("Version 1.0", ((TextView) whatsNew.findViewById(R.id.app_version)).getText().toString());
        ((AlertDialog) whatsNew).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertFalse(whatsNew.isShowing());
        Dialog rating = showing(R.id.btnNoThanks);
        // Remind later closes the rating dialog and leaves the don't-show flag false, so it
        // returns on the next start.
        rating.findViewById(R.id.btnRemindLate).performClick();
        assertFalse(rating.isShowing());
        assertFalse(settings.getRatingDontShow());

        // Second start: what's-new is gone for this version while the rating prompt returns; No
        // thanks sets don't-show, and the third start shows no prompt.
        startMain();
        assertNull(showing(R.id.textViewWhatNew));
        rating = showing(R.id.btnNoThanks);
        rating.findViewById(R.id.btnNoThanks).performClick();
        assertFalse(rating.isShowing());
        assertTrue(settings.getRatingDontShow());
        startMain();
        assertNull(showing(R.id.btnNoThanks));

        settings.setRatingDontShow(false);
        MainActivity activity = startMain();
        // The prompt's btnUpdateNow acts as the rate button: it opens the market link for the
        // app's package and sets don't-show.
        showing(R.id.btnNoThanks).findViewById(R.id.btnUpdateNow).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fenrivik.ng.news", store.getDataString());
        assertTrue(settings.getRatingDontShow());
        // no store app on the device: the tap opens nothing and the app goes on
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, so this tap passes only if the app catches that.
        showing(R.id.btnNoThanks).findViewById(R.id.btnUpdateNow).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
