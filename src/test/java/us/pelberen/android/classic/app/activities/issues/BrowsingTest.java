/*
 * Tests browsing in the Issues tab with the network off and the test feeds cached: the publishers
 * list, one publisher's issues, the issue screen, the cover screen and marking a favorite. setUp
 * fills the catalog by running the service before starting the tab, so the first refresh already
 * has data. Screens are reached by clicking list rows, which push intents onto the group.
 * AppHost.current returns the group's top screen.
 */
package us.pelberen.android.classic.app.activities.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.host.AppHost;
import us.pelberen.android.classic.app.host.FeedStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowsingTest {
    private RootTabActivity root;
    private IssuesActivityGroup issues;

    @Before
    public void setUp() throws Exception {
        root = AppHost.startRoot(new Intent());
        Application app = root.getApplication();
        FeedStandIn.setNetwork(app, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_update", 1234L).commit();
        FeedStandIn.cacheTestFeeds(app);
        // The service runs before the tab starts, so the publishers list's first onResume refresh
        // sees the cached feeds.
        FeedStandIn.runService();
        issues = AppHost.startTab(root, "issues");
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row view for the position. Going by the expected strings, AppHost.text
        // returns one line per text shown in it.
        return AppHost.text(list.getAdapter().getView(position, null, list));
    }

    private static void click(ListView list, int position) {
        // Passes the adapter's id for the position, which the list screens put into the URI they
        // push.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** Publishers, then Harbor Press's issues, then the newest issue. */
    private IssueActivity openIssue(int position) {
        // Row 0 is the first publisher group. Its issues are listed newest first, so position 0
        // opens the newest issue and 1 the one before it.
        click(((PublishersListActivity) AppHost.current(issues)).getListView(), 0);
        click(((IssuesListActivity) AppHost.current(issues)).getListView(), position);
        return AppHost.current(issues);
    }

    @Test
    public void publishersListShowsWeekHeadersAndCountsAndOpensAPublisher() {
        ListView publishers = ((PublishersListActivity) AppHost.current(issues)).getListView();
        // Two groups come from the test feeds. The count line takes the singular only for the
        // group with one issue.
        assertEquals(2, publishers.getCount());
        assertEquals("This Week: Jan 04 - Jan 10, 2026\nHarbor Press\n2 issues\n", row(publishers, 0));
        assertEquals("Last Week: Dec 28 - Jan 03, 2026\nOther Publishers\n1 issue\n", row(publishers, 1));

        click(publishers, 0);
        ListView list = ((IssuesListActivity) AppHost.current(issues)).getListView();
        assertEquals("Test Pattern #2\nAnn Able\nJan 08, 2026 - $3.99\n", row(list, 0));
        assertEquals("Test Pattern #1\nAnn Able\nJan 07, 2026 - $3.99\n", row(list, 1));
    }

    @Test
    public void issueListOpensIssueWithItsFields() {
        IssueActivity issue = openIssue(0);
        assertEquals("Test Pattern #2", ((TextView) issue.findViewById(R.id.IssueTitle)).getText().toString());
        assertEquals("Harbor Press\n$3.99", ((TextView) issue.findViewById(R.id.PubAndPrice)).getText().toString());
        assertEquals("Jan 08, 2026", ((TextView) issue.findViewById(R.id.PubDate)).getText().toString());
        assertEquals("Writer", ((TextView) issue.findViewById(R.id.WriterLabel)).getText().toString());
        assertEquals("Cal Cole", ((TextView) issue.findViewById(R.id.IllustratorValue)).getText().toString());
        assertEquals("T0002", ((TextView) issue.findViewById(R.id.IdentifierValue)).getText().toString());
        // The feeds do not mark this issue as mature, and no cover was copied for it, so both
        // icons are hidden.
        assertEquals(View.GONE, issue.findViewById(R.id.MatureAudiences).getVisibility());
        assertEquals(View.GONE, issue.findViewById(R.id.SaveImageIcon).getVisibility());
    }

    @Test
    public void coverScreenShowsCachedCover() throws Exception {
        // The cover and thumbnail are copied under the names used for the issue in row 1 before it
        // is opened. That makes the save icon visible and gives the cover screen a file to show.
        FeedStandIn.copy("cover.png", new File(root.getExternalCacheDir(), "T0001.jpg"));
        FeedStandIn.copy("cover.png", new File(root.getExternalCacheDir(), "T0001-thumb"));
        IssueActivity issue = openIssue(1);
        assertEquals(View.VISIBLE, issue.findViewById(R.id.SaveImageIcon).getVisibility());

        issue.findViewById(R.id.CoverButton).performClick();
        CoverActivity cover = AppHost.current(issues);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) cover.findViewById(R.id.FullCoverView)).getDrawable();
        // Height 30 is the height of the copied image, which shows that the cached file was
        // decoded rather than the no-cover drawable.
        assertEquals(30, shown.getBitmap().getHeight());
    }

    @Test
    public void tickingAFieldMakesTheIssueAFavorite() {
        IssueActivity issue = openIssue(0);
        issue.findViewById(R.id.FavoriteIcon).performClick();
        FavoriteActivity favorite = AppHost.current(issues);
        ListView fields = favorite.getListView();
        // The "false" line from the unticked check box is removed before the text is compared.
        assertEquals("Series\nTest Pattern\n", row(fields, 0).replace("false\n", ""));
        View series = fields.getAdapter().getView(0, null, fields);
        series.findViewById(R.id.IsFavorite).performClick();
        // Ticking the field stores a key made of the field name and value in the default shared
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(root).contains("Series: Test Pattern"));

        // Two pops close the favorite screen and then the issue screen. The issue list resumes,
        // refreshes and shows the favorite marker on row 0.
        issues.popIntent();
        issues.popIntent();
        ListView list = ((IssuesListActivity) AppHost.current(issues)).getListView();
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ListFavoriteIcon).getVisibility());

        FavoritesActivityGroup favorites = AppHost.startTab(root, "favorites");
        ListView favoriteList = ((IssuesListActivity) AppHost.current(favorites)).getListView();
        // Both issues of the favorite series appear in the Favorites tab's list.
        assertEquals(2, favoriteList.getCount());
        assertEquals("Test Pattern #1\nAnn Able\nJan 07, 2026 - $3.99\n", row(favoriteList, 1));
    }
}
