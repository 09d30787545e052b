/*
 * Robolectric tests that drive background download end to end against a local feed server started
 * before each test. The site helper stores a site plus one item per feed file under FEEDS, with a
 * sync flag per site. One test goes from the settings screen through alarm scheduling, the site
 * list and the item picker, checking which items end up synced. Another fires the alarm receiver
 * and runs the service, checking stored feed counts, deduplication and notifications. The last
 * checks that a truncated feed and a server that never answers still let the download finish.
 */
package com.fenrivik.ng.news;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background download settings, the alarm and the download service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    /**
     * Every feed file these tests use is fetched under this base, so the server started in setUp
     * must serve them there.
     */
    private static final String FEEDS = "http://localhost:8765/feeds/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /** Stores a site with one item per feed file. */
    private Site site(String name, int sync, String... urls) {
        // GetMaxSitePosition()+1 places each new site after those already stored. The returned
        // Site carries the ID its items are linked to.
        Site site = db.InsertSite(new Site(name, FEEDS, 0, db.GetMaxSitePosition() + 1, 1, "", null, "ng"));
        for (int i = 0; i < urls.length; i++) {
            // sync is the flag that selects items for background download. Accra Graphic is stored
            // with 0 and so contributes no feeds in the alarm test.
            db.InsertSiteItem(new SiteItem(site.getID(), name + i, name + i, FEEDS + urls[i], FEEDS + urls[i], i, 1, 0, 0, sync));
        }
        return site;
    }

    /** Makes every stored item due for download again. */
    private void dueAgain() {
        for (SiteItem item : db.getAllSiteItem()) {
            item.setLoadedTime(0);
            db.UpdateSiteItem(item);
        }
    }

    @Test
    public void downloadSettingsSetAlarmAndChooseItems() {
        Site courier = site("Daily Courier", 1, "courier-top.xml", "courier-regions.rdf");
        DownloadSettingActivity settings = Robolectric.buildActivity(DownloadSettingActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Preference interval = settings.findPreference("DownloadInterval");
        // The interval stays disabled until auto_download is switched on.
        assertFalse(interval.isEnabled());

        SettingsTest.click(settings, "auto_download");
        assertTrue(interval.isEnabled() && settings.findPreference("PlaySound").isEnabled());
        // Switching auto download on schedules a repeating alarm at the default interval: 30
        // minutes, which becomes 1,800,000 ms.
        assertEquals(30 * 60000L, alarms.peekNextScheduledAlarm().interval);

        SettingsTest.click(settings, "DownloadInterval");
        // Choice 1 is the 60-minute entry. Only one alarm remains because the same PendingIntent
        // replaces the earlier one.
        SettingsTest.choose(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(60 * 60000L, alarms.peekNextScheduledAlarm().interval);

        SettingsTest.click(settings, "detail_download");
        // The captured intent is used further down to build the site list activity.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AutoDownloadSiteListActivity.class.getName(), next.getComponent().getClassName());

        SettingsTest.click(settings, "auto_download");
        assertFalse(interval.isEnabled());
        // Switching auto download off both cancels the alarm and disables the interval again.
        assertNull(alarms.peekNextScheduledAlarm());

        AutoDownloadSiteListActivity list = Robolectric.buildActivity(AutoDownloadSiteListActivity.class, next).setup().get();
        ListView sites = (ListView) list.findViewById(R.id.list);
        // The adapter's items are the site names, and this is the only stored site, so row 0 is
        // Daily Courier.
        assertEquals("Daily Courier", sites.getAdapter().getItem(0));
        shadowOf(sites).performItemClick(0);
        next = shadowOf(list).getNextStartedActivity();
        assertEquals(courier.getID(), next.getIntExtra("SITE_ID", -1));

        AutoDownloadSiteItemActivity items = Robolectric.buildActivity(AutoDownloadSiteItemActivity.class, next).setup().get();
        ListView rows = (ListView) items.findViewById(R.id.listViewNewspapers);
        // cbBoxUn clears sync on every item of the site, so neither of the two items stored with
        // sync 1 remains synced.
        items.findViewById(R.id.cbBoxUn).performClick();
        assertEquals(0, db.getAllSiteItemByIsSync().size());
        // Lays out the rows so that getChildAt returns real row views.
        shadowOf(rows).populateItems();
        assertEquals("Daily Courier0", ((TextView) rows.getChildAt(0).findViewById(R.id.txtNewspapers)).getText().toString());
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.cbBox)).performClick();
        List<SiteItem> synced = db.getAllSiteItemByIsSync();
        assertEquals(1, synced.size());
        assertEquals("Daily Courier1", synced.get(0).getSiteItemName());
        assertEquals(courier.getID(), synced.get(0).getSiteID());
        // cbBoxAll marks both items synced again.
        items.findViewById(R.id.cbBoxAll).performClick();
        assertEquals(2, db.getAllSiteItemByIsSync().size());
    }

    @Test
    public void alarmDownloadsDueSyncedItemsAndNotifiesPerSite() {
        Site courier = site("Daily Courier", 1, "courier-top.xml", "courier-regions.rdf");
        Site tribune = site("Lagos Tribune", 1, "tribune.atom");
        site("Accra Graphic", 0, "graphic.xml");
        // onReceive only records the service start rather than running it, so the test builds the
        // service from that intent and calls it directly.
        new SampleAlarmReceiver().onReceive(app, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SampleSchedulingService.class.getName(), start.getComponent().getClassName());
        SampleSchedulingService service = Robolectric.buildIntentService(SampleSchedulingService.class, start).create().get();
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        final List<ShadowMediaPlayer> ringtones = new ArrayList<>();
        // With any source accepted and every created player recorded, the test can check that the
        // notification sound actually started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtones.add(shadow));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        service.onHandleIntent(start); // Wi-Fi only (the default) and no Wi-Fi
        assertEquals(0, db.GetCountFeed());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("WifiOnly", false).commit();
        service.onHandleIntent(start);
        // 9 is 6 items from the two Courier feeds plus 3 from Tribune's Atom feed; the unsynced
        // Graphic feed adds none.
        assertEquals(9, db.GetCountFeed());
        // One notification covers the whole run and lists a count per site.
        assertEquals(1, notes.getAllNotifications().size());
        String text = shadowOf(notes.getAllNotifications().get(0)).getContentText().toString();
        assertTrue(text, text.startsWith("New items downloaded: "));
        assertTrue(text, text.contains(" Daily Courier: 6; ") && text.contains(" Lagos Tribune: 3; "));
        assertEquals(500, vibrator.getMilliseconds());
        assertEquals(ShadowMediaPlayer.State.STARTED, ringtones.get(0).getState());
        // relative RSS and Atom links are stored absolute
        int top = db.getSiteItemsBySiteID(courier.getID()).get(0).getID();
        assertEquals(1, db.getFeedDatabyLinkAndSiteItemID(ReadingTest.HOST + "pages/courier.html#book-fair", top).size());
        int atom = db.getSiteItemsBySiteID(tribune.getID()).get(0).getID();
        assertEquals(1, db.getFeedDatabyLinkAndSiteItemID(ReadingTest.HOST + "pages/tribune.html#markets", atom).size());

        dueAgain(); // only what is new is stored, by the service and then by the site screen
        service.onHandleIntent(start);
        // With nothing new, the count stays 9 and no second notification is posted.
        assertEquals(9, db.GetCountFeed());
        assertEquals(1, notes.getAllNotifications().size());
        dueAgain();
        ReadingTest.openSite(courier.getID());
        // Reloading from the site screen still leaves 4 rows for the top feed, so no duplicates
        // were stored.
        assertEquals(4, db.getFeedDatabySiteItemID(top).size());

        // Clearing all feeds makes every item new again, so the next run notifies a second time.
        db.DeleteAllFeeds();
        dueAgain();
        prefs.edit().putBoolean("Vibration", false).commit();
        // Resetting the recorded vibration makes 0 ms below prove that no vibration happened in
        // this run.
        ShadowVibrator.reset();
        service.onHandleIntent(start);
        assertEquals(2, notes.getAllNotifications().size());
        assertEquals(0, vibrator.getMilliseconds());
        // The second player shows the sound still plays when vibration is off.
        assertEquals(ShadowMediaPlayer.State.STARTED, ringtones.get(1).getState());
    }

    /** A feed cut short in its last item stores its whole items once; a feed server that takes
     * the connection and never answers lets the download end. */
    @Test
    public void cutShortAndSilentFeeds() throws Exception {
        // Without this, the Wi-Fi-only default would stop any download in the test environment.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WifiOnly", false).commit();
        Site site = site("Kano Star", 1, "cut-short.xml");
        // Port 0 picks a free port. The loopback socket accepts the connection at system level but
        // never reads or replies, so the request for this item just waits.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://localhost:" + silent.getLocalPort() + "/feed.xml";
            db.InsertSiteItem(new SiteItem(site.getID(), "Silent", "Silent", url, url, 1, 1, 0, 0, 1));
            SampleSchedulingService service = Robolectric.buildIntentService(SampleSchedulingService.class, new Intent()).create().get();
            // Running on another thread with a one-minute limit makes get throw if the download
            // never ends, so the test fails rather than hanging.
            Executors.newSingleThreadExecutor().submit(() -> service.onHandleIntent(new Intent())).get(1, TimeUnit.MINUTES);
        }
        // The single stored row comes from cut-short.xml; the silent feed adds nothing.
        assertEquals(1, db.GetCountFeed());
    }
}
