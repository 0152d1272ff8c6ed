/*
 * Checks that the launcher adds its three tabs and shows a consent dialog on the first start only.
 * Pressing No stores false under log_event, and a second launch raises no dialog.
 */
package us.pelberen.android.classic.app.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.pelberen.android.classic.app.activities.stores.StoresActivityGroup;
import us.pelberen.android.classic.app.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class RootTabActivityTest {
    @Test
    public void startShowsTabsAndAsksForConsentOnce() {
        RootTabActivity root = AppHost.startRoot(new Intent());
        assertEquals("Issues", shadowOf(shadowOf(root.getTabHost()).getSpecByTag("issues")).getIndicatorLabel());
        assertEquals("Favorites", shadowOf(shadowOf(root.getTabHost()).getSpecByTag("favorites")).getIndicatorLabel());
        assertEquals(StoresActivityGroup.class.getName(), shadowOf(shadowOf(root.getTabHost()).getSpecByTag("stores")).getContentAsIntent().getComponent().getClassName());

        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // The button is reached by fixed child indexes in the dialog's content view: the second
        // child of the second child of its first child. This ties the test to that layout.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) consent.findViewById(android.R.id.content)).getChildAt(0);
        View no = ((ViewGroup) ((ViewGroup) buttons).getChildAt(1)).getChildAt(1);
        assertEquals("No", ((Button) no).getText().toString());
        no.performClick();
        // Because the getter's default is true, this fails unless pressing No actually stored
        // false.
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(root).getBoolean("log_event", true));

        // The reset clears the recorded latest dialog, so the null check below sees only what the
        // second start raises.
        ShadowDialog.reset();
        AppHost.startRoot(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
