/*
 * Runs ContentService through FeedStandIn and checks what a refresh leaves behind: issues grouped
 * by relative week, mature and variant filters, local stores picked and ordered by location with
 * their hours and events, images in the external cache, and the last_update preference. Other
 * tests cover the refresh menu item, ContentService.refresh with and without network, offline
 * parsing of cached feeds, and failed image or feed downloads. setUp rebuilds the catalog and
 * connects FeedStandIn before every test. The week and localStores helpers read results back
 * through the catalog and its content URI.
 */
package us.pelberen.android.classic.app.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.host.AppHost;
import us.pelberen.android.classic.app.host.FeedStandIn;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Issue;
import us.pelberen.android.classic.app.model.Store;

@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private ContentCatalog catalog;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppHost.installCatalog();
        catalog = ContentCatalog.getInstance(app);
        FeedStandIn.connect(app);
    }

    /**
     * Collects short names of the widget issues whose week() equals the argument, in the catalog's
     * own order; the tests use 0, 1 and -1.
     */
    private List<String> week(int week) {
        List<String> names = new ArrayList<String>();
        for (Issue issue : catalog.fetchWidgetIssues()) {
            if (issue.week() == week) {
                names.add(issue.shortName());
            }
        }
        return names;
    }

    /** The stores in the order the stores list shows them in its "Local Stores" section. */
    private List<Store> localStores() {
        Cursor c = app.getContentResolver().query(Uri.parse("content://us.pelberen.app/local-stores"), new String[] { "_id", "_id", "_show_event" }, null, null, null);
        List<Store> stores = new ArrayList<Store>();
        while (c.moveToNext()) {
            // Drops event rows, whose _show_event is 1, and rows whose id is Long.MIN_VALUE or
            // Long.MAX_VALUE, which this helper treats as section markers, so only the stores
            // section remains.
            if (c.getInt(2) == 0 && c.getLong(0) != Long.MIN_VALUE && c.getLong(0) != Long.MAX_VALUE) {
                stores.add(catalog.fetchStore(Uri.parse("content://us.pelberen.app/local-stores/" + c.getLong(0))));
            }
        }
        c.close();
        return stores;
    }

    @Test
    public void weeklyRefreshFillsCatalogPerWeekAndCachesImages() throws Exception {
        FeedStandIn.runService();

        assertEquals(7, week(0).size());
        assertTrue(week(1).contains("Harbor Lights #13"));
        assertEquals(3, week(1).size());
        assertEquals(3, week(-1).size());
        // A successful run stamps last_update with a positive time.
        assertTrue(prefs.getLong("last_update", 0) > 0);

        Cursor publishers = app.getContentResolver().query(Uri.parse("content://us.pelberen.app/publishers"), new String[] { "_id" }, null, null, null);
        publishers.moveToFirst();
        String header = catalog.fetchPublisher(Uri.parse("content://us.pelberen.app/publisher/" + publishers.getLong(0))).headerTitle();
        // The first publisher's header must read This Week: followed by two three-letter month
        // names with two-digit days and a four-digit year.
        assertTrue(header, header.matches("This Week: \\w{3} \\d\\d - \\w{3} \\d\\d, \\d{4}"));

        File cache = app.getExternalCacheDir();
        // The full cover and its thumbnail, named by the issue code plus a -thumb suffix, must
        // both be non-empty files.
        assertTrue(new File(cache, "HP1201.jpg").length() > 0);
        assertTrue(new File(cache, "HP1201-thumb").length() > 0);
        assertTrue(new File(cache, "SF0101.jpg").exists());
    }

    @Test
    public void filterSettingKeepsItsIssuesOut() throws Exception {
        // With mature issues excluded and variants hidden, week 0 drops from seven issues to five;
        // the filter also reaches last week's list.
        prefs.edit().putBoolean("include_mature", false).putBoolean("hide_variants", true).commit();
        FeedStandIn.runService();

        assertEquals(5, week(0).size());
        assertFalse(week(0).contains("Night Orchard #7"));
        assertFalse(week(0).contains("Harbor Lights #12 Variant"));
        assertFalse(week(-1).contains("Night Orchard #6"));
        // Covers are fetched for every issue the feed names, shown or not.
        assertTrue(new File(app.getExternalCacheDir(), "SF0701.jpg").exists());
    }

    @Test
    public void localStoresComeNearestFirstWithHoursAndEvents() throws Exception {
        FeedStandIn.runService();

        List<Store> stores = localStores();
        // The default location yields three stores, nearest first.
        assertEquals(3, stores.size());
        assertEquals("Loop Comics", stores.get(0).name());
        assertEquals("Northside Panels", stores.get(1).name());
        assertEquals("Oak Park Heroes", stores.get(2).name());
        assertEquals("120 W Madison St\nChicago, IL 60602", stores.get(0).address());
        // Hours come back as hour:minute strings without zero padding, and a closed day as the
        // single string Closed.
        assertArrayEquals(new String[] { "9:0", "21:0" }, stores.get(0).getHours("wednesday"));
        assertArrayEquals(new String[] { "Closed" }, stores.get(1).getHours("sunday"));
        assertEquals("Free Sketch Night", stores.get(1).events().get(0).getHeadline());
        assertEquals("Trade Sale", stores.get(1).events().get(1).getHeadline());
        // Each event points back to the same Store object that holds it.
        assertEquals(stores.get(0), stores.get(0).events().get(0).getStore());
        assertTrue(new File(app.getExternalCacheDir(), "loop-comics-logo.png").exists());
        assertTrue(new File(app.getExternalCacheDir(), "loop-comics-storefront.png").exists());
    }

    @Test
    public void defaultLocationSettingChoosesTheStores() throws Exception {
        // The default coordinates are stored as strings; these pick a different area, where only
        // one store is returned.
        prefs.edit().putString("default_latitude", "37.79").putString("default_longitude", "-122.40").commit();
        FeedStandIn.runService();

        assertEquals("Bay Area Longboxes", localStores().get(0).name());
        assertEquals(1, localStores().size());
    }

    @Test
    public void menuRefreshClearsLastUpdateAndRestartsService() throws Exception {
        RootTabActivity root = AppHost.startRoot(new Intent());
        prefs.edit().putLong("last_update", 1234L).commit();
        // The service is started before the menu is used;
        // refreshWithoutNetworkOrServiceDoesNothing covers the case where it has not been.
        root.startService(new Intent(root, ContentService.class));

        shadowOf(root).clickMenuItem(R.id.refresh);

        // A refresh drops last_update, shows a toast and starts ContentService again.
        assertFalse(prefs.contains("last_update"));
        assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast());
        assertEquals(ContentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refreshWithoutNetworkOrServiceDoesNothing() throws Exception {
        prefs.edit().putLong("last_update", 1234L).commit();
        // Without a started service, refresh only shows the failure toast and starts nothing.
        ContentService.refresh(app);
        assertEquals("Unable to refresh. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStartedService() == null);

        prefs.edit().putLong("last_update", 1234L).commit();
        // With network off, canUpdate reports false even after the service is started, so refresh
        // keeps last_update at 1234 and shows the same toast.
        FeedStandIn.setNetwork(app, false);
        assertFalse(ContentService.canUpdate(app, true));
        app.startService(new Intent(app, ContentService.class));
        ContentService.refresh(app);
        assertEquals(1234L, prefs.getLong("last_update", 0));
        assertEquals("Unable to refresh. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkCachedFeedsAreStillParsed() throws Exception {
        FeedStandIn.setNetwork(app, false);
        prefs.edit().putLong("last_update", 1234L).commit();
        FeedStandIn.cacheTestFeeds(app);

        FeedStandIn.runService();

        // The cached feeds parse to two issues this week and one last week while last_update stays
        // unchanged; no cover is fetched and no stores come back.
        assertEquals(1234L, prefs.getLong("last_update", 0));
        assertEquals(2, week(0).size());
        assertEquals(1, week(-1).size());
        assertFalse(new File(app.getExternalCacheDir(), "T0001.jpg").exists());
        assertTrue(localStores().isEmpty());
    }

    @Test
    public void failedImageDownloadLeavesNoFileSoItIsFetchedAgain() throws Exception {
        prefs.edit().putLong("last_update", System.currentTimeMillis()).commit();
        FeedStandIn.cacheTestFeeds(app);
        // The stand-in has no cover or thumbnail for the test feed's T0001.
        File feed = new File(app.getExternalCacheDir(), "this-week.xml");
        // Points the cached feed's image addresses at FeedStandIn.base(), so the image requests
        // are made there and fail.
        Files.writeString(feed.toPath(), Files.readString(feed.toPath()).replace("http://127.0.0.1:9/", FeedStandIn.base()));

        FeedStandIn.runService();

        // The feed still parses to two issues, but neither the cover nor the thumbnail file is
        // left behind, so a later run requests them again.
        assertEquals(2, week(0).size());
        assertFalse(new File(app.getExternalCacheDir(), "T0001.jpg").exists());
        assertFalse(new File(app.getExternalCacheDir(), "T0001-thumb").exists());
    }

    @Test
    public void failedResponseLeavesCatalogEmpty() throws Exception {
        // A feed path that does not exist leaves the catalog empty and caches no feed file, yet
        // last_update is still set.
        prefs.edit().putString("feed_server", FeedStandIn.base() + "missing/").commit();
        FeedStandIn.runService();

        assertEquals(0, catalog.count());
        assertFalse(new File(app.getExternalCacheDir(), "this-week.xml").exists());
        assertNotEquals(0, prefs.getLong("last_update", 0));
    }
}
