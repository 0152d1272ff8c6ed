package us.pelberen.android.classic.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import us.pelberen.android.classic.app.activities.misc.RootTabActivity;

/**
 * Host part for tests and the start: Robolectric's TabHost records tab specs without starting
 * them, so a tab's intent is started here through the root's own LocalActivityManager.
 */
public class AppHost {
    /**
     * Creates the catalog provider on the main thread, as the system does when the process
     * starts; Robolectric would create it only at its first query.
     */
    public static void installCatalog() {
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("us.pelberen.app").close();
    }

    public static RootTabActivity startRoot(Intent intent) {
        installCatalog();
        return Robolectric.buildActivity(RootTabActivity.class, intent).setup().get();
    }

    /**
     * The device's last network location. Robolectric keeps it per LocationManager, and each
     * activity's context has its own, so it is given to the one that the context uses.
     */
    public static void setLocation(Context context, double latitude, double longitude) {
        Location here = new Location("network");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation("network", here);
    }

    /** Starts the tab's group as the TabHost would, with the root as its parent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startTab(RootTabActivity root, String tag) {
        ShadowTabHost tabs = shadowOf(root.getTabHost());
        Intent intent = shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent();
        root.getLocalActivityManager().startActivity(tag, intent);
        return (T) root.getLocalActivityManager().getActivity(tag);
    }

    /** The screen a group shows now. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T current(ActivityGroup group) {
        return (T) group.getLocalActivityManager().getCurrentActivity();
    }

    /** Every text the view shows, one line each, in layout order. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(text(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
