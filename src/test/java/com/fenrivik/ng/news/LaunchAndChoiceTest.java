/*
 * Walks the first-run path with the local test server running. StartupActivity routes by what is
 * stored, and SelectCountryActivity shows the served country list and passes the chosen code on.
 * SelectNewspapersActivity stores the checked newspapers with their items and settings.
 * SplashScreenActivity shows a stored headline, refreshes ad keys when due or else runs the
 * clean-ups, then opens MainActivity. Each test stores its own rows through DatabaseHelper and
 * reads results back from the database, Settings, shown dialogs and the next started intent.
 */
package com.fenrivik.ng.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrivik.ng.news.Model.Country;
import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.database.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, country choice, newspaper choice and the splash. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndChoiceTest {
    private Context context;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(context);
    }

    private Site storeSite(String name) {
        // The site URL points at a page on the local test server, and this helper stores no feed
        // with it.
        return db.InsertSite(new Site(name, "http://localhost:8765/pages/" + name + ".html", 0, 0, 1, null, null, "ng"));
    }

    /**
     * Runs the launch screen through its whole setup, checks that it finishes itself, and returns
     * the class of the screen it started.
     */
    private Class<?> launch() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertTrue(startup.isFinishing());
        return classOf(shadowOf(startup).getNextStartedActivity());
    }

    private static Class<?> classOf(Intent intent) {
        // Resolves the intent's component name to a class so routes can be compared with
        // assertEquals; a missing class becomes an unchecked error.
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The launch and its routing: no site, sites with feeds, sites without feeds; count; language. */
    @Test
    public void launchCountsAppliesLanguageAndRoutes() {
        // The launch sets the JVM default locale, so the previous one is restored in finally to
        // keep other tests unaffected.
        Locale before = Locale.getDefault();
        try {
            // Language choice 2 is expected to switch the default language to "es" during launch.
            new Settings(context).setChooseLanguage(2);
            // Routing: no stored site goes to country choice, a site without feeds goes to
            // MainActivity, and a site with a feed goes to the splash.
            assertEquals(SelectCountryActivity.class, launch());
            assertEquals("es", Locale.getDefault().getLanguage());
            assertEquals(1, new Settings(context).getLaunchAppCount());

            Site site = storeSite("courier");
            assertEquals(MainActivity.class, launch());
            db.InsertFeedData(new FeedData(site.getID(), 1, 0, 0, "Headline", "", 0, "", "http://x/1", null, null));
            assertEquals(SplashScreenActivity.class, launch());
            // Each of the three launches adds one to the launch count.
            assertEquals(3, new Settings(context).getLaunchAppCount());
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The country list with flags, the default code preselected, Next sends the code. */
    @Test
    public void chooseCountry() {
        SelectCountryActivity activity = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        TestSupport.settle();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerCountry);
        // The served list holds two countries, and the spinner starts on Nigeria, the default
        // code's country, with its flag drawn in the selected row.
        assertEquals(2, spinner.getCount());
        assertEquals("Nigeria", ((Country) spinner.getSelectedItem()).getCountryName());
        TextView name = (TextView) spinner.getSelectedView().findViewById(R.id.txtCountryName);
        assertEquals("Nigeria", name.getText().toString());
        assertNotNull(((ImageView) spinner.getSelectedView().findViewById(R.id.imageFlag)).getDrawable());

        activity.findViewById(R.id.btNext).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectNewspapersActivity.class, classOf(next));
        assertEquals("ng", next.getStringExtra("COUNTRY_CODE"));

        // Choosing the second entry changes the code Next sends to gh.
        spinner.setSelection(1);
        TestSupport.settle();
        activity.findViewById(R.id.btNext).performClick();
        assertEquals("gh", shadowOf(activity).getNextStartedActivity().getStringExtra("COUNTRY_CODE"));
    }

    /** Opens the country choice with this text as the served list. */
    private static SelectCountryActivity chooseFrom(File list, String countries) throws Exception {
        Files.write(list.toPath(), countries.getBytes(StandardCharsets.UTF_8));
        SelectCountryActivity activity = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        TestSupport.settle();
        return activity;
    }

    /** The country choice's other lists: without the default code the countries show and Next
     * sends the chosen one; an empty list turns Next off; no connection shows a dialog; closing
     * stops the download. */
    @Test
    public void countryChoiceOtherListsOrNoConnection() throws Exception {
        File list = new File(TestSupport.DATA, "list.txt");
        // The served list file is shared with other tests, so its bytes are kept and written back
        // in finally.
        byte[] original = Files.readAllBytes(list.toPath());
        try {
            // Entries are code-name pairs split by semicolons; without the default code among them
            // the list still shows and Next stays enabled.
            SelectCountryActivity activity = chooseFrom(list, "ke-Kenya;tz-Tanzania");
            Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerCountry);
            assertEquals(2, spinner.getCount());
            assertTrue(activity.findViewById(R.id.btNext).isEnabled());
            spinner.setSelection(1);
            TestSupport.settle();
            activity.findViewById(R.id.btNext).performClick();
            assertEquals("tz", shadowOf(activity).getNextStartedActivity().getStringExtra("COUNTRY_CODE"));

            activity = chooseFrom(list, "");
            assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerCountry)).getCount());
            assertFalse(activity.findViewById(R.id.btNext).isEnabled());
        } finally {
            Files.write(list.toPath(), original);
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the loop skips ProgressDialog instances and keeps the last other
        // shown dialog, the no-connection alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        SelectCountryActivity offline = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        AlertDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (!(shown instanceof ProgressDialog)) {
                dialog = (AlertDialog) shown;
            }
        }
        assertEquals(context.getString(R.string.no_connection), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertFalse(offline.findViewById(R.id.btNext).isEnabled());

        // closed while its list is still coming: the dialog goes and the closed screen is not filled
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued into held instead of running, so the activity can be destroyed
        // before any download finishes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        SelectCountryActivity closed = Robolectric.buildActivity(SelectCountryActivity.class).setup().pause().stop().destroy().get();
        assertFalse(closed.mDialog.isShowing());
        // The indexed loop rereads the size, so tasks queued while earlier ones run are run too.
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
        TestSupport.settle();
        assertNull(((Spinner) closed.findViewById(R.id.spinnerCountry)).getAdapter());
    }

    /** The decoded list with icons and boxes; Next stores the checked sites and items. */
    @Test
    public void chooseNewspapers() {
        Intent intent = new Intent(context, SelectNewspapersActivity.class).putExtra("COUNTRY_CODE", "ng");
        SelectNewspapersActivity activity = Robolectric.buildActivity(SelectNewspapersActivity.class, intent).setup().get();
        TestSupport.settle();
        ListView list = (ListView) activity.findViewById(R.id.listViewNewspapers);
        List<String> names = new ArrayList<>();
        // Every row starts with a name, an icon and a checked box; reading child views assumes all
        // four rows are laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtNewspapers)).getText().toString());
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.imageNewspaper)).getDrawable());
            assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.cbBox)).isChecked());
        }
        assertEquals("[Daily Courier, Lagos Tribune, The Herald, Abuja Pulse]", names.toString());

        // Unchecking all, then checking all, then clicking the third row's box leaves The Herald
        // as the only unchecked newspaper.
        activity.findViewById(R.id.cbBoxUn).performClick();
        TestSupport.settle();
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.cbBox)).isChecked());
        activity.findViewById(R.id.cbBoxAll).performClick();
        TestSupport.settle();
        ((CheckBox) list.getChildAt(2).findViewById(R.id.cbBox)).performClick();
        activity.findViewById(R.id.btNext).performClick();
        TestSupport.settle();

        assertEquals(MainActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));
        List<String> stored = new ArrayList<>();
        for (Site site : db.getAllSite()) {
            stored.add(site.GetSiteName());
            assertNotNull(site.GetIconArray());
        }
        // Only checked newspapers are stored, each with an icon and in list order; the first gets
        // its three items and the second gets one.
        assertEquals("[Daily Courier, Lagos Tribune, Abuja Pulse]", stored.toString());
        List<String> items = new ArrayList<>();
        for (SiteItem item : db.getSiteItemsBySiteID(db.getAllSite().get(0).getID())) {
            items.add(item.getSiteItemName());
        }
        assertEquals("[Top stories, Regions, Opinion]", items.toString());
        assertEquals(1, db.getSiteItemsBySiteID(db.getAllSite().get(1).getID()).size());
        Settings settings = new Settings(context);
        // Next also stores the chosen country, a database version of 1 and a nonzero update check
        // date.
        assertEquals("ng", settings.getCountryCodeSelected());
        assertEquals(1, settings.getDatabaseVersion());
        assertNotEquals(0L, (long) settings.getUpdateCheckDate());
    }

    /** The newspaper choice's rules: nothing checked on an empty database gives a warning and
     * stores nothing; a list that can't be read still closes its loading dialog. */
    @Test
    public void nothingCheckedOnEmptyDatabaseWarns() {
        Intent intent = new Intent(context, SelectNewspapersActivity.class).putExtra("COUNTRY_CODE", "ng");
        SelectNewspapersActivity activity = Robolectric.buildActivity(SelectNewspapersActivity.class, intent).setup().get();
        TestSupport.settle();
        activity.findViewById(R.id.cbBoxUn).performClick();
        // With every box cleared and no site stored, Next shows the no-newspaper warning instead
        // of starting a screen.
        activity.findViewById(R.id.btNext).performClick();
        TestSupport.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.no_newspaper), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, db.getAllSite().size());

        // The list for this unknown country code can't be read, yet the loading dialog is expected
        // to be closed.
        intent.putExtra("COUNTRY_CODE", "zz");
        Robolectric.buildActivity(SelectNewspapersActivity.class, intent).setup();
        TestSupport.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A stored unread headline with its site; the daily ad-key refresh, else clean-ups. */
    @Test
    public void splash() throws Exception {
        Site site = storeSite("Daily Courier");
        long old = 20170101000000L;
        // Both feeds carry a load time far older than the clean-up limits; the first has an image,
        // and the second sits under item id 9999999.
        db.InsertFeedData(new FeedData(site.getID(), 1, 0, 0, "Old", "", old, "", "http://x/1", null, new byte[]{1}));
        db.InsertFeedData(new FeedData(site.getID(), 9999999, 1, 0, "Trend", "", old, "", "http://x/2", null, null));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The headline text is the feed's title followed by its site's name in parentheses.
        assertEquals("Old(Daily Courier)", ((TextView) splash.findViewById(R.id.txtInstructionText)).getText().toString());
        TestSupport.settle();
        Settings settings = new Settings(context);
        assertEquals(1, settings.getAdmobType());
        assertEquals("stub-native-unit", settings.getAdmobNativeKey());
        assertNotEquals(0L, (long) settings.getAdMobCheckDate());
        assertEquals(MainActivity.class, classOf(shadowOf(splash).getNextStartedActivity()));
        assertTrue(splash.isFinishing());
        // Both feeds remain after this first run, in which the key refresh happens.
        assertEquals(2, db.GetCountFeed());

        // Checked today: the keys are left alone, old images and hot-trend feeds go.
        settings.setAdmobType(5);
        // The type set to 5 lets the test see that no refresh ran this time, since the earlier
        // refresh stored 1.
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The wait is capped at 40 settle rounds and stops early once the splash finishes.
        for (int i = 0; i < 40 && !splash.isFinishing(); i++) {
            TestSupport.settle();
        }
        assertEquals(5, settings.getAdmobType());
        List<FeedData> feeds = db.getAllFeedData();
        // The old image feed stays with its image cleared, and the feed under 9999999 is removed.
        assertEquals(1, feeds.size());
        assertNull(feeds.get(0).getImageArray());
        assertEquals(MainActivity.class, classOf(shadowOf(splash).getNextStartedActivity()));

        // A key server that takes the connection and never answers: the splash still goes on.
        settings.setAdMobCheckDate(0);
        // A zero check date makes the refresh due again, and the silenced server's handle is
        // closed when the block ends, whether or not the splash finished.
        try (Closeable silent = TestSupport.silenceServer()) {
            splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            for (int i = 0; i < 40 && !splash.isFinishing(); i++) {
                TestSupport.settle();
            }
        }
        assertEquals(MainActivity.class, classOf(shadowOf(splash).getNextStartedActivity()));
    }
}
