package us.pelberen.android.classic.app.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host part: Robolectric's AppWidgetManager updates widgets only by id; a device's widget service
 * also updates every widget of a provider named by its ComponentName.
 */
@Implements(AppWidgetManager.class)
public class ShadowComponentWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    public void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
