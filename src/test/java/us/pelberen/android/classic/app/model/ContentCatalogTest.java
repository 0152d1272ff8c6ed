package us.pelberen.android.classic.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.pelberen.android.classic.app.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ContentCatalogTest {
    private ContentCatalog catalog;

    @Before
    public void setUp() {
        AppHost.installCatalog();
        catalog = ContentCatalog.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The week is an offset: the headers below show 0 as this week, 1 as next week and -1 as last
     * week.
     */
    private Issue add(int week, String series, String publisher, String date) {
        Issue issue = new Issue(week);
        issue.setValueForKey("series", series);
        issue.setValueForKey("publisher", publisher);
        issue.setValueForKey("publish_date", date);
        catalog.addIssue(issue);
        return issue;
    }

    private List<Publisher> publishers() {
        // Reads the publisher rows' ids in cursor order and fetches each one by its id URI.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://us.pelberen.app/publishers"), new String[] { "_id" }, null, null, null);
        List<Publisher> result = new ArrayList<Publisher>();
        while (c.moveToNext()) {
            result.add(catalog.fetchPublisher(Uri.parse("content://us.pelberen.app/publisher/" + c.getLong(0))));
        }
        c.close();
        return result;
    }

    private List<String> issueNames(Publisher publisher) {
        // A publisher URI answers that publisher's issues, with each issue id in column 0.
        Cursor c = catalog.query(Uri.parse("content://us.pelberen.app/publisher/" + publisher.identifier()), null, null, null, null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(catalog.fetchIssue(Uri.parse("content://us.pelberen.app/issue/" + c.getLong(0))).shortName());
        }
        c.close();
        return names;
    }

    @Test
    public void publishersAreGroupedByWeekWithUnknownFoldedIntoOthers() {
        // setTitle gives each week's header text, and headerTitle prefixes it with "This Week: ",
        // "Next Week: " or "Last Week: ".
        catalog.setTitle("Jan 4", 0);
        catalog.setTitle("Jan 11", 1);
        catalog.setTitle("Dec 28", -1);
        add(0, "A", "Small Press", "2026-01-07");
        add(0, "B", "Big Press", "2026-01-07");
        add(0, "C", "Big Press", "2026-01-07");
        add(0, "D", "Unknown", "2026-01-07");
        add(1, "E", "Big Press", "2026-01-14");
        add(-1, "F", "Unknown", "2025-12-31");
        catalog.notifyDone();

        List<Publisher> groups = publishers();
        // Five groups: this week's Big Press, Small Press and Other Publishers (holding
        // "Unknown"), next week's Big Press, and last week's Other Publishers. Only the first
        // group of each week has a header.
        assertEquals(5, groups.size());
        assertEquals("Big Press", groups.get(0).name());
        assertEquals("This Week: Jan 4", groups.get(0).headerTitle());
        assertEquals("Small Press", groups.get(1).name());
        assertNull(groups.get(1).headerTitle());
        assertEquals("Other Publishers", groups.get(2).name());
        assertEquals("Next Week: Jan 11", groups.get(3).headerTitle());
        assertEquals("Other Publishers", groups.get(4).name());
        assertEquals("Last Week: Dec 28", groups.get(4).headerTitle());
        // getType of a publisher URI answers Publisher.MIME_TYPE.
        assertEquals(Publisher.MIME_TYPE, catalog.getType(Uri.parse("content://us.pelberen.app/publisher/" + groups.get(0).identifier())));
    }

    @Test
    public void publisherIssuesComeNewestFirstThenBySeries() {
        add(0, "Beta", "Big Press", "2026-01-07");
        add(0, "Gamma", "Big Press", "2026-01-08");
        add(0, "Alpha", "Big Press", "2026-01-07");
        catalog.notifyDone();

        List<String> names = issueNames(publishers().get(0));
        // Gamma has the latest date and comes first, then Alpha and Beta tie on date and sort by
        // series. Each name ends in a space because no issue key is set.
        assertEquals("[Gamma , Alpha , Beta ]", names.toString());
    }

    @Test
    public void favoritesMatchByEachField() {
        Issue issue = new Issue(0);
        issue.setValueForKey("series", "Saga");
        issue.setValueForKey("publisher", "Big Press");
        issue.addWriter("Ann Able");
        issue.addIllustrator("Ben Baker");
        issue.addCoverIllustrator("Cal Cole");
        // A preference key of the form "Field: value" that matches a single field is enough to
        // make the issue a favorite.
        for (String key : new String[] { "Series: Saga", "Publisher: Big Press", "Writer: Ann Able",
                "Illustrator: Ben Baker", "Cover Illustrator: Cal Cole" }) {
            HashMap<String, Boolean> prefs = new HashMap<String, Boolean>();
            prefs.put(key, true);
            assertTrue(key, issue.isFavorite(prefs));
        }
        // The right name under the wrong field, or a series with extra text, does not match.
        HashMap<String, Boolean> other = new HashMap<String, Boolean>();
        other.put("Writer: Ben Baker", true);
        other.put("Series: Saga 2", true);
        assertFalse(issue.isFavorite(other));

        catalog.addIssue(issue);
        add(0, "Other", "Big Press", "2026-01-07");
        // Favorites come from the default SharedPreferences, and updateFavoriteCache must run
        // after the change for the catalog to see it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Cover Illustrator: Cal Cole", true).commit();
        catalog.updateFavoriteCache();
        // Of the two issues, only the favorite one is a widget issue.
        assertEquals(1, catalog.fetchWidgetIssues().size());
        assertTrue(catalog.isFavorite(issue));
        publishers();
        // After the publisher query, the favorites group holds only Saga.
        assertEquals("[Saga ]", issueNames(catalog.favorites).toString());
    }
}
