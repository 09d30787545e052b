/*
 * Exercises DatabaseHelper on the Robolectric application's database. Three helpers store a site,
 * an item under a site and a feed under an item, each returning the insert call's result. The
 * tests build on these rows to check duplicates, updates, cascading deletes, search, paging and
 * the age-based clean-ups.
 */
package com.fenrivik.ng.news;

import com.fenrivik.ng.news.Model.FeedData;
import com.fenrivik.ng.news.Model.Site;
import com.fenrivik.ng.news.Model.SiteItem;
import com.fenrivik.ng.news.Model.Utitlites;
import com.fenrivik.ng.news.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The stored data calls of DatabaseHelper. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private Site site(String name) {
        return db.InsertSite(new Site(name, "http://localhost:8765/" + name, 0, 1, 1, "", null, "ng"));
    }

    private SiteItem item(Site site, String url) {
        return db.InsertSiteItem(new SiteItem(site.getID(), url, url, "http://" + url, "http://" + url, 0, 1, 0, 0, 0));
    }

    private FeedData feed(SiteItem item, String title, String description, long loadTime) {
        // Both ids come from the item, and the one-byte image lets the image clean-up be seen
        // clearing it.
        return db.InsertFeedData(new FeedData(item.getSiteID(), item.getID(), 0, 0, title, description, loadTime, "", "link " + title, "", new byte[]{1}));
    }

    @Test
    public void insertsWithoutDuplicatesUpdatesAndDeletesInCascade() {
        Site courier = site("Daily Courier");
        // A repeated site name is expected to come back with ID 0, and so is a repeated item name
        // under one site below.
        assertEquals(0, site("Daily Courier").getID());
        SiteItem top = item(courier, "top");
        assertEquals(0, item(courier, "top").getID());
        SiteItem regions = item(courier, "regions");
        SiteItem tribune = item(site("Lagos Tribune"), "tribune");
        feed(top, "a", "", 1);
        feed(regions, "b", "", 1);
        FeedData kept = feed(tribune, "c", "", 1);
        assertEquals(2, db.getAllSite().size());
        assertEquals(3, db.getAllSiteItem().size());

        kept.setIsFavorite(1);
        kept.setTitle("c2");
        db.UpdateFeedData(kept);
        courier.SetSiteName("Courier");
        db.UpdateSite(courier);
        assertEquals("Courier", db.getSiteByID(courier.getID()).GetSiteName());

        // The site's two items and their feeds are expected to go with it, leaving the Lagos
        // Tribune rows with the favourite flag and title stored above.
        db.DeleteSite(courier);
        assertEquals(1, db.getAllSite().size());
        assertEquals(1, db.getAllSiteItem().size());
        assertEquals(1, db.getAllFeedData().size());
        assertEquals("c2", db.getFeedDatabyIsFavorite(1).get(0).getTitle());
    }

    @Test
    public void countsSearchesAndPages() {
        SiteItem top = item(site("Daily Courier"), "top");
        FeedData both = feed(top, "rail line opens", "the rail line", 1);
        feed(top, "markets", "rail freight", 1);
        feed(top, "football", "squad", 1);
        both.setIsRead(1);
        db.UpdateFeedData(both);
        // With three feeds and one marked read, "2/3" is two unread out of three.
        assertEquals("2/3", db.getFeedStatusBySiteItem(top.getID()));

        // The search matches the first feed by its title and the second only by its description,
        // and returns them in stored order.
        List<FeedData> found = db.getFeedDatabySearchKeyword("rail");
        assertEquals(2, found.size());
        assertEquals("rail line opens", found.get(0).getTitle());
        assertEquals("markets", found.get(1).getTitle());

        // Two rows starting at "markets" show that 1 is the count of rows skipped and 5 the most
        // returned.
        List<FeedData> page = db.getNextFeedDataPage(top.getID(), 1, 5);
        assertEquals(2, page.size());
        assertEquals("markets", page.get(0).getTitle());
    }

    @Test
    public void cleanUpsClearOldImagesAndOldHotTrends() {
        long now = Utitlites.ConvertDateToLong(new Date());
        // The test expects old, 5,000,000 below now, to fall past the 3-day limit of both
        // clean-ups.
        long old = now - 5 * 1000000L;
        SiteItem top = item(site("Daily Courier"), "top");
        SiteItem hot = item(site("Hot"), "hot");
        // The id is set before the feeds below are stored, so they carry 9999999 as their item id.
        hot.setId(9999999);
        feed(top, "old", "", old);
        feed(top, "new", "", now);
        feed(hot, "old hot", "", old);
        feed(hot, "new hot", "", now);

        // Expected: the old feed keeps its row but loses its image, and only the old feed under
        // 9999999 is deleted.
        db.DeleteImageFeedsAfterDay(3);
        db.DeleteHotTrendsFeedsAfterDay(3);
        List<FeedData> feeds = db.getAllFeedData();
        assertEquals(3, feeds.size());
        assertEquals("old", feeds.get(0).getTitle());
        assertNull(feeds.get(0).getImageArray());
        assertArrayEquals(new byte[]{1}, feeds.get(1).getImageArray());
        assertEquals("new hot", feeds.get(2).getTitle());
    }
}
