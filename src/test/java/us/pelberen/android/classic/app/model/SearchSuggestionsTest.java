/*
 * Tests the search suggestions the catalog provider serves at the suggest-query path. The
 * manifest's searchable config must name the catalog's authority. Suggestions come from the test
 * feeds ContentService loads with the network down, and picking a suggestion's intent data opens
 * the issue in the issues tab. The second test fills the catalog directly and checks case,
 * ordering and the 50-row limit.
 */
package us.pelberen.android.classic.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.issues.IssueActivity;
import us.pelberen.android.classic.app.activities.issues.IssuesActivityGroup;
import us.pelberen.android.classic.app.activities.issues.PublishersListActivity;
import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.host.AppHost;
import us.pelberen.android.classic.app.host.FeedStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.installCatalog();
    }

    /** What SearchManager asks the searchable's suggestion authority for the typed text. */
    private List<String[]> suggest(String typed) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://us.pelberen.app/" + SearchManager.SUGGEST_URI_PATH_QUERY)
                .buildUpon().appendPath(typed).appendQueryParameter("limit", "50").build(), null, null, null, null);
        List<String[]> rows = new ArrayList<String[]>();
        while (c.moveToNext()) {
            rows.add(new String[] {
                    c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                    c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)),
                    c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) });
        }
        c.close();
        return rows;
    }

    @Test
    public void typedTextSuggestsIssuesAndAPickedOneOpens() throws Exception {
        ComponentName searchable = new ComponentName(app, RootTabActivity.class);
        // Reads the android.app.searchable meta-data on RootTabActivity, which must point at
        // R.xml.search.
        int config = app.getPackageManager().getActivityInfo(searchable, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
        assertEquals(R.xml.search, config);
        XmlResourceParser xml = app.getResources().getXml(R.xml.search);
        // Moves to the first start tag, the searchable element, before reading its attributes.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertEquals("us.pelberen.app", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority"));

        // With the network down, a stored last_update and the test feeds copied into the external
        // cache, the service has only the cached feeds to read.
        FeedStandIn.setNetwork(app, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_update", 1234L).commit();
        FeedStandIn.cacheTestFeeds(app);
        // Waits for the service's first location fetch and refresh, then destroys it and idles the
        // main looper.
        FeedStandIn.runService();

        List<String[]> rows = suggest("Cal");
        assertEquals(1, rows.size());
        assertEquals("Test Pattern #2", rows.get(0)[0]);
        assertEquals(Intent.ACTION_VIEW, rows.get(0)[1]);

        // A new root with its own controller, so newIntent can be delivered to it below.
        ActivityController<RootTabActivity> controller = Robolectric.buildActivity(RootTabActivity.class).setup();
        IssuesActivityGroup issues = AppHost.startTab(controller.get(), "issues");
        assertTrue(AppHost.current(issues) instanceof PublishersListActivity);
        assertTrue(((PublishersListActivity) AppHost.current(issues)).onSearchRequested());
        // The picked suggestion's data goes to the root as a VIEW intent, and the issues tab then
        // shows the IssueActivity for it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rows.get(0)[2])).setClass(app, RootTabActivity.class));
        IssueActivity issue = AppHost.current(issues);
        assertEquals("Test Pattern #2", ((TextView) issue.findViewById(R.id.IssueTitle)).getText().toString());
    }

    @Test
    public void matchingIgnoresCasePutsSeriesFirstAndStopsAtFifty() {
        ContentCatalog catalog = ContentCatalog.getInstance(app);
        // Even i gives Moon Knight Tales and odd i gives Sun Stories. Every description contains
        // "moon", so all 60 issues match.
        for (int i = 0; i < 60; i++) {
            Issue issue = new Issue(0);
            issue.setValueForKey("series", i % 2 == 0 ? "Moon Knight Tales" : "Sun Stories");
            issue.setValueForKey("issue", "#" + i);
            issue.setValueForKey("description", "Under the moon.");
            catalog.addIssue(issue);
        }

        List<String[]> rows = suggest("MOON");
        // Sixty match, and the limit of 50 cuts the rest.
        assertEquals(50, rows.size());
        // Series matches first, the later ones before the earlier; then the others in order.
        assertEquals("Moon Knight Tales #48", rows.get(0)[0]);
        assertEquals("Moon Knight Tales #0", rows.get(24)[0]);
        assertEquals("Sun Stories #1", rows.get(25)[0]);
        assertEquals("Sun Stories #49", rows.get(49)[0]);
        // Lower-case text gives the same rows as upper-case.
        assertEquals(rows.size(), suggest("moon").size());
        // Text with no match gives an empty cursor, which suggest() turns into an empty list.
        assertEquals(0, suggest("mars").size());
    }
}
