/*
 * Runs the app once under Robolectric and prints what the first tab shows. It installs the
 * catalog, connects FeedStandIn, and starts RootTabActivity with a MAIN intent and then the Issues
 * tab. It runs the content service if the launch started one and drains the main looper. It then
 * prints the text of every row in the tab's current list, followed by any dialog still showing.
 */
package us.pelberen.android.classic.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import us.pelberen.android.classic.app.activities.issues.IssuesActivityGroup;
import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.host.AppHost;
import us.pelberen.android.classic.app.host.FeedStandIn;

/**
 * The start (README): the feed stand-in, then the launcher in Robolectric with the host's part
 * done, then the text that the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.installCatalog();
        FeedStandIn.connect(app);
        System.out.println("Feed stand-in: " + FeedStandIn.base());

        RootTabActivity root = AppHost.startRoot(new Intent(Intent.ACTION_MAIN));
        IssuesActivityGroup issues = AppHost.startTab(root, "issues");
        // The service runs only if the launch actually started one. PublishersListActivity starts
        // ContentService only while it is not running.
        if (shadowOf(app).getNextStartedService() != null) {
            FeedStandIn.runService();
        }
        // Lets posted work, such as refreshes from the catalog observer, run before the list is
        // read.
        ShadowLooper.idleMainLooper();

        System.out.println("== " + root.getTitle() + ": " + root.getTabHost().getCurrentTabTag() + " tab ==");
        // The group's top screen is cast to ListActivity. At this point it is the publishers list
        // pushed by IssuesActivityGroup.
        ListView list = ((android.app.ListActivity) AppHost.current(issues)).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.print(AppHost.text(adapter.getView(i, null, list)));
        }
        // The dialog text is printed only if the latest dialog still shows, for example one raised
        // while launching.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("== dialog ==");
            System.out.print(AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        }
    }
}
