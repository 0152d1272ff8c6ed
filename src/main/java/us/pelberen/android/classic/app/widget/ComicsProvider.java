/*
 * Drives a home-screen widget that pages through the issue list returned by ContentCatalog,
 * showing one issue at a time. onReceive turns the system update broadcast and the widget's own
 * increment and decrement broadcasts into a call to onUpdate for every instance of this provider,
 * and turns a cover tap into an activity launch carrying the issue id. onUpdate reads the shared
 * static index, wraps it into range and fills one RemoteViews, pushing it after each step. Its
 * buttons broadcast back to this provider. While the list is empty it shows a loading view and
 * starts ContentService unless that service's running flag is set.
 */
package us.pelberen.android.classic.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Issue;
import us.pelberen.android.classic.app.tasks.ContentService;

/**
 * Provides support for the FC Android Widget
 * 
 */
public class ComicsProvider extends AppWidgetProvider {
    /**
     * Custom actions that the widget's navigation buttons broadcast back to this provider, matched
     * by equals in onReceive.
     */
    public static String WIDGET_INCREMENT = "us.pelberen.android.app.widget.WIDGET_INCREMENT";
    public static String WIDGET_DECREMENT = "us.pelberen.android.app.widget.WIDGET_DECREMENT";
    /**
     * Position in the issue list, shared by every widget instance. Increment and decrement change
     * it without bounds checks, and onUpdate wraps it back into range. Being static, it starts
     * again at 0 in a new process.
     */
    private static int index = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean doUpdate = false;
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            doUpdate = true;

        } else if (intent.getAction().equals(WIDGET_INCREMENT)) {
            index++;
            doUpdate = true;

        } else if (intent.getAction().equals(WIDGET_DECREMENT)) {
            index--;
            doUpdate = true;

        } else if (intent.getAction().equals(RootTabActivity.ACTION_LOAD_ISSUE)) {
            Intent launchRoot = new Intent(context, RootTabActivity.class);
            launchRoot.setAction(RootTabActivity.ACTION_LOAD_ISSUE);
            // A missing extra gives id 0.
            long issueId = intent.getLongExtra("issue_id", 0);
            launchRoot.putExtra("issue_id", issueId);
            RootTabActivity.pendingIssueId = issueId;
            // Needed because the activity is started from a receiver's context rather than from an
            // activity.
            launchRoot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchRoot);
        }

        if (doUpdate) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Refreshes all instances of this provider, not just ids carried by the intent,
            // because they all share one index.
            ComponentName thisWidget = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Shows the current issue, or a loading screen while no issues are available
     * 
     * @param context The application context
     * @param appWidgetManager The widget manager
     * @param appWidgetIds The widget id's
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ComponentName thisWidget = new ComponentName(context, getClass());

        List<Issue> issues = ContentCatalog.getInstance(context).fetchWidgetIssues();
        // No issues yet: hide the cover and info and show the loading view.
        if (issues.size() < 1) {
            RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.comic_appwidget);
            rvs.setViewVisibility(R.id.WidgetComicCover, View.GONE);
            rvs.setViewVisibility(R.id.WidgetComicInfo, View.GONE);
            rvs.setViewVisibility(R.id.WidgetComicLoading, View.VISIBLE);
            // Updating by ComponentName applies the views to every instance of this provider, so
            // the appWidgetIds argument is not used here.
            appWidgetManager.updateAppWidget(thisWidget, rvs);

            // The running flag keeps a second start from being sent while the service is already
            // fetching.
            if (!ContentService.running) {
                Intent intent = new Intent(context, ContentService.class);
                context.startService(intent);
            }
        } else {
            // Wraps around at both ends: with 5 issues, index 5 becomes 0 and index -1 becomes 4.
            if (index >= issues.size()) {
                index = 0;
            } else if (index < 0) {
                index = issues.size() - 1;
            }

            Issue issue = issues.get(index);
            // Set the title
            String title = issue.series();
            String issueNo = issue.issue();
            // The number is appended only when it is not blank, e.g. series "X" and issue "12"
            // give "X 12".
            if (issueNo != null && !issueNo.trim().equals(""))
                title = title + " " + issueNo;

            // Each update below replaces the widget's views, so every step adds to these same
            // views and each update sends all that is set so far.
            RemoteViews rvs = new RemoteViews(context.getPackageName(), R.layout.comic_appwidget);
            rvs.setTextViewText(R.id.WidgetComicTitle, title);
            // Set the details
            String details = issue.releaseDate() + "\n" + issue.price();
            rvs.setTextViewText(R.id.WidgetComicDetails, details);
            // Set the description
            rvs.setTextViewText(R.id.WidgetComicsDesciption, issue.description());
            appWidgetManager.updateAppWidget(thisWidget, rvs);

            // Set the image
            String cover = issue.coverFile();
            Uri thumbUri = null;
            if (cover != null) {
                // Covers are looked up by file name in the external cache directory. A null name
                // or a missing file falls back to the splash_cover drawable.
                File coverFile = new File(context.getExternalCacheDir(), cover);
                if (coverFile.exists()) {
                    thumbUri = Uri.fromFile(coverFile);
                }
            }
            rvs.setViewVisibility(R.id.WidgetComicCover, View.VISIBLE);
            if (thumbUri != null) {
                rvs.setImageViewUri(R.id.WidgetComicCover, thumbUri);
            } else {
                rvs.setImageViewResource(R.id.WidgetComicCover, R.drawable.splash_cover);
            }
            appWidgetManager.updateAppWidget(thisWidget, rvs);

            // Update the company icon
            AssetManager am = context.getAssets();
            InputStream is;
            try {
                // The icon asset is named after the publisher. If no such asset exists, open
                // throws IOException and the icon view is hidden.
                String path = "company_icons/" + issue.publisher() + ".png";
                is = am.open(path);
                Bitmap b = BitmapFactory.decodeStream(is);
                is.close();
                rvs.setViewVisibility(R.id.WidgetComicPublisher, View.VISIBLE);
                rvs.setImageViewBitmap(R.id.WidgetComicPublisher, b);
            } catch (IOException e) {
                rvs.setViewVisibility(R.id.WidgetComicPublisher, View.GONE);
            }
            appWidgetManager.updateAppWidget(thisWidget, rvs);

            // Wire up the navigation buttons
            Intent up = new Intent(context, ComicsProvider.class);
            up.setAction(WIDGET_DECREMENT);
            // All three PendingIntents use request code 0, and their differing actions keep them
            // distinct. FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the cover
            // intent always carries the issue now shown.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, up,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The up button and the title move to the previous issue.
            rvs.setOnClickPendingIntent(R.id.WidgetComicUp, pi);
            rvs.setOnClickPendingIntent(R.id.WidgetComicTitle, pi);

            Intent down = new Intent(context, ComicsProvider.class);
            down.setAction(WIDGET_INCREMENT);
            PendingIntent pidown = PendingIntent.getBroadcast(context, 0, down,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The publisher icon, the details and the down button all move to the next issue.
            rvs.setOnClickPendingIntent(R.id.WidgetComicPublisher, pidown);
            rvs.setOnClickPendingIntent(R.id.WidgetComicDetails, pidown);
            rvs.setOnClickPendingIntent(R.id.WidgetComicDown, pidown);

            // Make the thumb clickable
            Intent image = new Intent(context, ComicsProvider.class);
            image.setAction(RootTabActivity.ACTION_LOAD_ISSUE);
            // The cover tap is sent back to this provider, and onReceive turns it into the
            // RootTabActivity launch.
            image.putExtra("issue_id", issue.identifier());
            PendingIntent pendingImage = PendingIntent.getBroadcast(context, 0,
                                                                    image,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);
            rvs.setOnClickPendingIntent(R.id.WidgetComicCover, pendingImage);
            appWidgetManager.updateAppWidget(thisWidget, rvs);

            // Display the info
            rvs.setViewVisibility(R.id.WidgetComicInfo, View.VISIBLE);
            rvs.setViewVisibility(R.id.WidgetComicLoading, View.GONE);
            appWidgetManager.updateAppWidget(thisWidget, rvs);

            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }
}
