/*
 * Drives EditSiteActivity for a site stored in setUp, whose three feeds are expected as Top
 * stories, Regions and Opinion. Static helpers read the shown rows from the list's adapter, fill
 * and submit the latest feed dialog, open a row's popup menu and confirm the latest dialog. The
 * submitting helpers settle afterwards so toasts, the list and the database can be checked. Tests
 * add, rename, delete and reset feeds, reorder them by drag, and check the dialog's refusals.
 */
package com.fenrivik.ng.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenrivik.ng.news.ReadingTest.HOST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Editing a newspaper's feeds, and the answers of its add dialog. */
@RunWith(RobolectricTestRunner.class)
public class EditSiteTest {
    DatabaseHelper db;
    int siteId;
    EditSiteActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The site and its feeds are stored before the activity is opened with that site's id.
        siteId = ReadingTest.storeSite(db, "Daily Courier", ReadingTest.COURIER);
        activity = open();
    }

    EditSiteActivity open() {
        return ReadingTest.open(EditSiteActivity.class, new Intent().putExtra("SITE_ID", siteId));
    }

    /**
     * Returns the first stored item of the site with this name, or null when none matches.
     */
    SiteItem stored(String name) {
        for (SiteItem item : db.getAllSiteItemsBySiteID(siteId)) {
            if (name.equals(item.getSiteItemName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reads names from the adapter rather than from child views, so rows that are not laid out
     * still count.
     */
    static List<String> names(EditSiteActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.editSiteList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SiteItem) list.getAdapter().getItem(i)).getSiteItemName());
        }
        return names;
    }

    /** Types into the open feed dialog and saves. */
    static void save(String title, String url) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.title)).setText(title);
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    static String field(int id) {
        return ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    /** Taps a row's menu button and the menu entry at this index (0 edit, 1 delete). */
    static void rowMenu(EditSiteActivity activity, String name, int entry) {
        ListView list = (ListView) activity.findViewById(R.id.editSiteList);
        // Uses the adapter position as the child index, which matches only while the list shows
        // its rows from the first one.
        list.getChildAt(names(activity).indexOf(name)).findViewById(R.id.button_popup).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is either the menu list itself or a container whose first child is
        // that list.
        ListView menu = (ListView) (popup.getContentView() instanceof ListView ? popup.getContentView()
                : ((ViewGroup) popup.getContentView()).getChildAt(0));
        menu.performItemClick(menu.getChildAt(entry), entry, entry);
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    @Test
    public void addAndRenameFeeds() {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        save("Accra Graphic", HOST + "feeds/graphic.xml");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // A new feed is expected at the end of the list and stored as not default.
        assertEquals(Arrays.asList("Top stories", "Regions", "Opinion", "Accra Graphic"), names(activity));
        assertEquals(0, stored("Accra Graphic").getIsDefault());

        ListView list = (ListView) activity.findViewById(R.id.editSiteList);
        // Tapping a row is expected to open the feed dialog filled with that row's current title
        // and URL.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Top stories", field(R.id.title));
        assertEquals(HOST + "feeds/courier-top.xml", field(R.id.url));
        save("Front page", HOST + "feeds/mirror.xml");
        assertEquals(HOST + "feeds/mirror.xml", stored("Front page").getSiteItemURL());
        // renamed through the row's menu, the row shows the new name
        rowMenu(activity, "Regions", 0);
        save("Region news", HOST + "feeds/courier-regions.rdf");
        assertEquals(Arrays.asList("Front page", "Region news", "Opinion", "Accra Graphic"), names(activity));
    }

    @Test
    public void hideAndResetToDefault() {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        save("Accra Graphic", HOST + "feeds/graphic.xml");
        // Renamed in the database only, so the reset below is expected to bring back the default
        // name.
        SiteItem renamed = stored("Top stories");
        renamed.setSiteItemName("Front page");
        db.UpdateSiteItem(renamed);

        rowMenu(activity, "Opinion", 1);
        confirm();
        assertEquals("Opinion was deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(3, names(activity).size());
        assertFalse(names(activity).contains("Opinion"));

        // After the reset, Opinion is back, the added Accra Graphic is gone and the first feed has
        // its default name again.
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        confirm();
        assertEquals(Arrays.asList("Top stories", "Regions", "Opinion"), names(activity));
        assertEquals(3, db.getSiteItemsBySiteID(siteId).size());
    }

    @Test
    public void dragReorderIsKept() {
        ListView list = (ListView) activity.findViewById(R.id.editSiteList);
        long now = SystemClock.uptimeMillis();
        // The press on the first row is held a second before the moves, which pass over the middle
        // of rows 1 and 2 and take it to the end.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, list.getChildAt(0).getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int row = 1; row < 3; row++) {
            View over = list.getChildAt(row);
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, over.getTop() + over.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // A fresh activity reads the order back from storage, showing the move was stored.
        assertEquals(Arrays.asList("Regions", "Opinion", "Top stories"), names(open()));
    }

    @Test
    public void emptyFieldsAndNotAFeed() {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        save("", HOST + "feeds/graphic.xml");
        assertEquals("The title must not be empty.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Once the message is confirmed, the latest dialog is expected to be the feed dialog
        // again, its title still empty.
        confirm();
        assertEquals("", field(R.id.title));
        save("Graphic", "");
        assertEquals("The URL must not be empty.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // An HTML page is refused with a toast naming the URL; the dialog keeps the typed title
        // and no feed is added or stored.
        save("Courier page", HOST + "pages/courier.html");
        assertEquals(HOST + "pages/courier.html is not a valid feed", ShadowToast.getTextOfLatestToast());
        assertEquals("Courier page", field(R.id.title));
        assertEquals(3, names(activity).size());
        assertEquals(3, db.getSiteItemsBySiteID(siteId).size());
    }
}
