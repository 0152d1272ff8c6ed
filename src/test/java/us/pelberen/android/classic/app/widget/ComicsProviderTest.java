/*
 * Drives the ComicsProvider widget through ShadowAppWidgetManager. An empty catalog shows a
 * loading view and starts ContentService. A filled catalog shows the current issue, the up and
 * down buttons step through the widget issues wrapping at both ends, a five-minute catalog task
 * advances it, and tapping the cover opens that issue in RootTabActivity. addWidget and tap each
 * idle the main looper and then read the views again. fillCatalog parses cached feeds offline.
 */
package us.pelberen.android.classic.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.issues.IssueActivity;
import us.pelberen.android.classic.app.activities.issues.IssuesActivityGroup;
import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.host.AppHost;
import us.pelberen.android.classic.app.host.FeedStandIn;
import us.pelberen.android.classic.app.tasks.ContentService;

@RunWith(RobolectricTestRunner.class)
public class ComicsProviderTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * Set by addWidget and read by tap, so addWidget must run first in each test.
     */
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.installCatalog();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // As a device's widget host does, each update replaces the widget's views.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // A new process starts on the first issue.
        ReflectionHelpers.setStaticField(ComicsProvider.class, "index", 0);
    }

    private View addWidget() {
        widgetId = widgets.createWidget(ComicsProvider.class, R.layout.comic_appwidget);
        // The update broadcast is addressed to ComicsProvider, and the main looper is idled so it
        // is delivered before the views are read.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ComicsProvider.class));
        ShadowLooper.idleMainLooper();
        return widgets.getViewFor(widgetId);
    }

    private void fillCatalog() throws Exception {
        // Network off with a set last_update makes the run parse the cached test feeds. That
        // yields three widget issues in this order: Old Stock #9, Test Pattern #1, Test Pattern
        // #2.
        FeedStandIn.setNetwork(app, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_update", 1234L).commit();
        FeedStandIn.cacheTestFeeds(app);
        FeedStandIn.runService();
    }

    private static String title(View widget) {
        return ((TextView) widget.findViewById(R.id.WidgetComicTitle)).getText().toString();
    }

    /** Taps the view and returns the widget as the update leaves it. */
    private View tap(View widget, int id) {
        widget.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void emptyCatalogShowsLoadingAndStartsService() {
        View widget = addWidget();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.WidgetComicLoading).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.WidgetComicInfo).getVisibility());
        // With nothing to show, the provider starts ContentService to fill the catalog.
        assertEquals(ContentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void showsCurrentIssueAndStepsWrappingAtBothEnds() throws Exception {
        fillCatalog();
        View widget = addWidget();
        assertEquals(View.GONE, widget.findViewById(R.id.WidgetComicLoading).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.WidgetComicInfo).getVisibility());
        assertEquals("Old Stock #9", title(widget));
        assertEquals("Dec 31, 2025\n$2.99", ((TextView) widget.findViewById(R.id.WidgetComicDetails)).getText().toString());
        // The publisher line is hidden for this first issue but shown for Test Pattern #1.
        assertEquals(View.GONE, widget.findViewById(R.id.WidgetComicPublisher).getVisibility());

        // Stepping from index 0: down gives 1 (Test Pattern #1), two more downs go to 2 and wrap
        // to 0, and up from 0 wraps to 2 (Test Pattern #2).
        widget = tap(widget, R.id.WidgetComicDown);
        assertEquals("Test Pattern #1", title(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.WidgetComicPublisher).getVisibility());
        widget = tap(tap(widget, R.id.WidgetComicDown), R.id.WidgetComicDown);
        assertEquals("Old Stock #9", title(widget));
        widget = tap(widget, R.id.WidgetComicUp);
        assertEquals("Test Pattern #2", title(widget));

        // The catalog's five-minute task moves the widget on.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        // After five minutes the widget moves on from index 2 and wraps to index 0, Old Stock #9.
        assertEquals("Old Stock #9", title(widgets.getViewFor(widgetId)));
    }

    @Test
    public void tappingCoverOpensThatIssueInTheApp() throws Exception {
        fillCatalog();
        View widget = addWidget();
        // One step down selects Test Pattern #1 before the cover is tapped.
        tap(tap(widget, R.id.WidgetComicDown), R.id.WidgetComicCover);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RootTabActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(RootTabActivity.ACTION_LOAD_ISSUE, started.getAction());

        // Starting the root activity with the cover's intent and opening its issues tab shows an
        // IssueActivity for the tapped issue.
        RootTabActivity root = AppHost.startRoot(started);
        IssuesActivityGroup issues = AppHost.startTab(root, "issues");
        IssueActivity issue = AppHost.current(issues);
        assertNotNull(issue);
        assertEquals("Test Pattern #1", ((TextView) issue.findViewById(R.id.IssueTitle)).getText().toString());
    }
}
