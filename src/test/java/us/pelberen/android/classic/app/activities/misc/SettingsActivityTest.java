/*
 * Tests SettingsActivity as opened from the launcher's settings menu item. One test enters zip
 * codes and checks the stored coordinates, plus a store's distance from them. The other checks the
 * check box defaults and that unticking include_comics leaves comic issues out of the widget
 * issues after a refresh from cached feeds.
 */
package us.pelberen.android.classic.app.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.stores.StoresActivityGroup;
import us.pelberen.android.classic.app.activities.stores.StoresListActivity;
import us.pelberen.android.classic.app.host.AppHost;
import us.pelberen.android.classic.app.host.FeedStandIn;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Issue;
import us.pelberen.android.classic.app.model.Store;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private RootTabActivity root;
    private SettingsActivity settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        root = AppHost.startRoot(new Intent());
        prefs = PreferenceManager.getDefaultSharedPreferences(root);
        shadowOf(root).clickMenuItem(R.id.settings);
        Intent opened = shadowOf(root).getNextStartedActivity();
        // The activity is built from the intent the menu item started, and setup runs it through
        // resume, so the preference screen exists before findPreference is called.
        settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
    }

    /** As the zip code dialog does when the user presses OK. */
    private void enterZip(String zip) {
        EditTextPreference field = (EditTextPreference) settings.findPreference("zip_code");
        // The text is stored only when the listener accepts the change, and the listener has
        // already written the coordinates by then.
        if (field.getOnPreferenceChangeListener().onPreferenceChange(field, zip)) {
            field.setText(zip);
        }
    }

    @Test
    public void zipCodeSetsTheLocationThatStoresAreMeasuredFrom() {
        enterZip("60657");
        // Both coordinates are compared as strings, since the listener stores the String.valueOf
        // text.
        assertEquals("41.9399", prefs.getString("default_latitude", ""));
        assertEquals("-87.6528", prefs.getString("default_longitude", ""));

        ArrayList<Store> stores = new ArrayList<Store>();
        stores.add(new Store("Northside Panels", "3300 N Clark St", 41.9418, -87.6490));
        ContentCatalog.getInstance(root).setLocalStores(stores);
        StoresActivityGroup group = AppHost.startTab(root, "stores");
        ListView list = ((StoresListActivity) AppHost.current(group)).getListView();
        // The store lies about 0.24 miles from the zip code's coordinates, shown as 0.2. That
        // distance only comes out this way if it is measured from those coordinates rather than
        // the device location.
        assertEquals("Northside Panels\n0.2 miles\n", AppHost.text(list.getAdapter().getView(0, null, list)));

        // An empty entry removes both keys instead of storing new coordinates.
        enterZip("");
        assertFalse(prefs.contains("default_latitude"));
        assertFalse(prefs.contains("default_longitude"));
    }

    @Test
    public void untickedFilterKeepsItsIssuesOut() throws Exception {
        // These five default to true and the two hide options to false, as addCheckBox set them.
        for (String key : new String[] { "include_comics", "include_trades", "include_mature", "use_wifi", "use_mobile" }) {
            assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        assertFalse(((CheckBoxPreference) settings.findPreference("hide_reprints")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("hide_variants")).isChecked());

        ((CheckBoxPreference) settings.findPreference("include_comics")).setChecked(false);

        // Same setup as the browsing tests: network off, a stored last_update, cached feeds, then
        // the service run that fills the catalog.
        FeedStandIn.setNetwork(root, false);
        prefs.edit().putLong("last_update", 1234L).commit();
        FeedStandIn.cacheTestFeeds(root);
        FeedStandIn.runService();
        ArrayList<String> shown = new ArrayList<String>();
        for (Issue issue : ContentCatalog.getInstance(root).fetchWidgetIssues()) {
            shown.add(issue.shortName() + " (" + issue.format() + ")");
        }
        // With comics excluded, only the trade paperback is left among the widget issues.
        assertEquals("[Old Stock #9 (Trade Paperback)]", shown.toString());
    }
}
