/*
 * Robolectric tests that drive UserSettingActivity through its preference list and dialogs, then
 * check the stored Settings, the database, toasts and the next started activity. click finds a
 * preference by key in the screen's ListView adapter and clicks that row, and choose picks an
 * entry of the open list dialog and drains the main looper. nextStarted reads the next started
 * activity from the activity's shadow. Tests whose clicks start background work call
 * TestSupport.settle before asserting, and the billing test changes InAppBilling's static paid
 * flag only inside try-finally.
 */
package com.fenrivik.ng.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.InAppBilling;
import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and removing ads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Captured when the test object is built so restoreLocale can set the default locale back
     * after each test, so a language switch does not carry into later tests.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Shared by all tests to read back what the screens stored.
     */
    private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Clicks the preference with this key as the screen's list does. */
    static void click(PreferenceActivity activity, String key) {
        // The click goes through the list's item-click path, as a user tap would, rather than to
        // the preference object directly.
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that are not a Preference, or that have another key, are skipped.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // A missing key fails the test at once instead of silently clicking nothing.
        throw new AssertionError("no preference " + key);
    }

    /** Picks an entry of the open list dialog; on a device a posted runnable then dismisses it. */
    static void choose(int index) {
        // Always the most recently opened dialog, so call this right after the click that opens
        // the list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        // Dismissing here and idling the main looper lets work posted by the item click run before
        // the test asserts.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started; otherwise the full class name, which the tests compare
        // with Class.getName().
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mainMenuSettingsSwitchToSpanish() {
        // Starting from the main menu also checks that the action_settings item sends an intent
        // that opens the settings screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class, next).setup().get();
        assertEquals("Clear cache", screen.findPreference("clear_cached").getTitle());

        click(screen, "ChooseLanguage");
        // Entry 1 of the language list is stored as value 2, as the assertion below shows, and the
        // screen finishes itself.
        choose(1);
        assertTrue(screen.isFinishing());
        assertEquals(2, settings.getChooseLanguage());
        // A new screen is built because the finished one keeps its old titles; its Spanish title
        // shows the stored choice took effect.
        screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        assertEquals("Borrar caché", screen.findPreference("clear_cached").getTitle());
    }

    @Test
    public void clearImagesThenCacheKeepingFavouritesThenEverything() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // One site with one feed item whose loaded time is set, so the test can tell whether
        // clearing resets it.
        Site site = db.InsertSite(new Site("Daily Courier", "http://localhost:8765/", 0, 1, 1, "", null, "ng"));
        SiteItem item = db.InsertSiteItem(new SiteItem(site.getID(), "Top", "Top", "http://localhost:8765/feeds/courier-top.xml",
                "http://localhost:8765/feeds/courier-top.xml", 0, 1, 0, 20250101000000L, 0));
        // Two articles, one with favourite 0 and one with 1, each with a one-byte image so that
        // clearing images shows.
        for (int favourite = 0; favourite < 2; favourite++) {
            db.InsertFeedData(new FeedData(site.getID(), item.getID(), 0, favourite, "t" + favourite, "d", 1, "", "l" + favourite, "", new byte[]{1}));
        }
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();

        click(screen, "clear_image");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals("Images cleared", ShadowToast.getTextOfLatestToast());
        List<FeedData> feeds = db.getAllFeedData();
        assertEquals(2, feeds.size());
        // Clearing images nulls each stored image but keeps both articles and the item's loaded
        // time.
        assertTrue(feeds.get(0).getImageArray() == null && feeds.get(1).getImageArray() == null);
        assertEquals(20250101000000L, db.getSiteItemsByID(item.getID()).getLoadedTime());

        click(screen, "clear_cached");
        // The neutral button keeps favourites: only the non-favourite article is removed, and the
        // item's loaded time goes to 0, which IsDue counts as due.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.settle();
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        feeds = db.getAllFeedData();
        assertEquals(1, feeds.size());
        assertEquals(1, feeds.get(0).getIsFavorite());
        assertEquals(0, db.getSiteItemsByID(item.getID()).getLoadedTime());

        click(screen, "clear_cached");
        // The positive button of the same dialog removes every article, favourites included.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(0, db.GetCountFeed());
    }

    @Test
    public void optionsStoreTheirValuesAndFollowNotifications() {
        // Emptying the topics set first means only this test's clicks decide which topics are
        // subscribed.
        FirebaseMessaging.getInstance().topics.clear();
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        Preference sound = screen.findPreference("sound_notification");

        click(screen, "extra_browser");
        assertTrue(settings.getIsExtralWebBrowser());
        // Each click flips the stored flag: turning notifications off also disables the sound
        // option, and turning them back on subscribes to the news topic.
        click(screen, "notification");
        assertFalse(settings.getNotification() || sound.isEnabled());
        click(screen, "notification");
        assertTrue(settings.getNotification() && sound.isEnabled());
        assertTrue(FirebaseMessaging.getInstance().topics.contains("news"));
        click(screen, "sound_notification");
        assertFalse(settings.getSoundNotification());
        // Turning notifications off again drops the news topic.
        click(screen, "notification");
        assertFalse(FirebaseMessaging.getInstance().topics.contains("news"));

        // These two entries only start other activities.
        click(screen, "download_background");
        assertEquals(DownloadSettingActivity.class.getName(), nextStarted(screen));
        click(screen, "remove_ads");
        assertEquals(InAppBillingActivity.class.getName(), nextStarted(screen));
    }

    @Test
    public void removeAdsNeedsAPaidPurchase() throws Exception {
        // With paid false, the activity shows the failure toast, finishes and leaves ads on.
        InAppBillingActivity billing = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
        assertTrue(billing.isFinishing());
        assertFalse(settings.getIsAdsBlocked());

        // The static flag is set by reflection and reset in finally, so a failing launch cannot
        // leave a purchase in place for later tests.
        Field paid = InAppBilling.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        try {
            Robolectric.buildActivity(InAppBillingActivity.class).setup();
        } finally {
            paid.setBoolean(null, false);
        }
        assertEquals("Ads removed. Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.getIsAdsBlocked());
        UserSettingActivity screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        click(screen, "remove_ads");
        // Once ads are blocked, the remove_ads entry starts nothing.
        assertNull(nextStarted(screen));
    }
}
