/*
 * Robolectric tests for two kinds of store behaviour. Store.isOpen gives null until hours can be
 * read, and false for an empty window or one that crosses midnight. ContentCatalog's local-stores
 * cursor lists an events section ordered by each store's earliest event, then a stores section
 * ordered by distance once a location is set.
 */
package us.pelberen.android.classic.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import us.pelberen.android.classic.app.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Formats the date fromToday whole days from now as yyyy-MM-dd. The long literal keeps the
     * product in long arithmetic, so 30 days (2,592,000,000 ms) cannot overflow int.
     */
    private static String day(int fromToday) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    @Test
    public void isOpenIsFalseWhenClosedOrPastMidnightAndNullWhenUnknown() {
        Store store = new Store("S", "A", 0, 0);
        assertNull(store.isOpen());
        for (String d : Store.days) {
            // Opening and closing at the same time gives a zero-length window, so the store counts
            // as closed.
            store.setHours(d, "10:0", "10:0");
        }
        assertEquals(Boolean.FALSE, store.isOpen());
        for (String d : Store.days) {
            // Hours that run from just before midnight to just after it are also reported closed.
            store.setHours(d, "23:59", "0:1");
        }
        assertEquals(Boolean.FALSE, store.isOpen());
        for (String d : Store.days) {
            // Times that are not numbers make the answer unknown again rather than closed.
            store.setHours(d, "ten", "six");
        }
        assertNull(store.isOpen());
    }

    @Test
    public void eventsSortByStartAndStoresByTheirFirstEvent() throws Exception {
        AppHost.installCatalog();
        ContentCatalog catalog = ContentCatalog.getInstance(RuntimeEnvironment.getApplication());
        Store near = new Store("Near", "A", 0, 0.01);
        near.addEvent(new Event("Late", "", day(0), day(9), day(9), day(9), null));
        near.addEvent(new Event("Later", "", day(0), day(12), day(12), day(12), null));
        Store far = new Store("Far", "B", 0, 0.5);
        far.addEvent(new Event("Soon", "", day(0), day(3), day(3), day(4), null));
        Store none = new Store("None", "C", 0, 0.02);
        ArrayList<Store> stores = new ArrayList<Store>();
        stores.add(far);
        stores.add(none);
        stores.add(near);
        // With no saved or known location the stores keep their order.
        catalog.setLocalStores(stores);
        assertEquals(far, catalog.fetchStore(Uri.parse("content://us.pelberen.app/local-stores/" + far.identifier())));
        // With a location of 0,0 set, handing the stores over again orders them by distance: Near
        // is 0.01 away, None 0.02 and Far 0.5.
        AppHost.setLocation(RuntimeEnvironment.getApplication(), 0, 0);
        catalog.setLocalStores(stores);
        assertEquals("Late", near.events().get(0).getHeadline());

        Cursor c = catalog.query(Uri.parse("content://us.pelberen.app/local-stores"), new String[] { "_id", "_id", "_show_event" }, null, null, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            Store s = catalog.fetchStore(Uri.parse("content://us.pelberen.app/local-stores/" + c.getLong(0)));
            // Marker rows have no store and print as a bar; every other row prints the store name
            // followed by its _show_event flag.
            rows.append(s == null ? "|" : s.name() + c.getInt(2) + " ");
        }
        c.close();
        // Traced: a marker, then event rows ordered by first event (Far's day 3 before Near's day
        // 9), a second marker, then every store by distance.
        assertEquals("|Far1 Near1 |Near0 None0 Far0 ", rows.toString());

        // The default projection: _id and _show_event, markers included.
        c = catalog.query(Uri.parse("content://us.pelberen.app/local-stores"), null, null, null, null);
        assertEquals(2, c.getColumnCount());
        // Seven rows: two markers, two event rows and three store rows.
        assertEquals(7, c.getCount());
        c.close();
    }
}
