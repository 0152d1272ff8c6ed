/*
 * Checks that the stores tab's activity group keeps a stack of screens. Pushing an intent with a
 * state bundle shows a new screen. The back key or popIntent then returns to the earlier screen,
 * which gets the saved bundle back as its intent extras. AppHost starts the root and the tab and
 * reads the group's current screen.
 */
package us.pelberen.android.classic.app.activities.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.pelberen.android.classic.app.activities.stores.StoreActivity;
import us.pelberen.android.classic.app.activities.stores.StoresActivityGroup;
import us.pelberen.android.classic.app.activities.stores.StoresListActivity;
import us.pelberen.android.classic.app.host.AppHost;
import us.pelberen.android.classic.app.model.Store;

@RunWith(RobolectricTestRunner.class)
public class StatefulActivityGroupTest {
    @Test
    public void pushThenBackOrPopRestoresEarlierScreenWithItsState() {
        RootTabActivity root = AppHost.startRoot(new Intent());
        StoresActivityGroup group = AppHost.startTab(root, "stores");
        assertTrue(AppHost.current(group) instanceof StoresListActivity);
        // A fresh group holds only the list screen, so popIntent has nothing to pop and answers
        // false.
        assertFalse(group.popIntent());

        Bundle state = new Bundle();
        state.putInt("Selection", 2);
        Intent store = new Intent(Intent.ACTION_VIEW);
        store.setDataAndType(Uri.parse("content://us.pelberen.app/local-stores/1"), Store.MIME_TYPE);
        // The bundle is the state given back to the list when the store screen is left, and
        // "Selection" 2 is read back from the list's intent below.
        group.pushIntent(store, "Store View", state);
        assertTrue(AppHost.current(group) instanceof StoreActivity);

        // A back key-down sent to the group pops the store screen, just as popIntent does.
        group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StoresListActivity list = AppHost.current(group);
        assertEquals(2, list.getIntent().getIntExtra("Selection", -1));

        // This push has no state, so the step checks only that popIntent reports true and brings
        // the list back.
        group.pushIntent(store, "Store View", null);
        assertTrue(group.popIntent());
        assertTrue(AppHost.current(group) instanceof StoresListActivity);
    }
}
