/*
 * Drives the stores tab in Robolectric. setUp puts three stores into the shared ContentCatalog,
 * starts the tab and refreshes its list with the device in downtown Chicago. Each test then reads
 * list rows, opens store or event screens through item clicks, and checks what they show. The Loop
 * Comics store's hours and events are built from the current clock, so "Open" and the upcoming
 * events hold whenever the tests run.
 */
package us.pelberen.android.classic.app.activities.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.host.AppHost;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Event;
import us.pelberen.android.classic.app.model.Store;

@RunWith(RobolectricTestRunner.class)
public class StoresScreensTest {
    /**
     * Formats the day strings that day() hands to the Event constructor: four-digit year, month
     * and day joined by hyphens.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private RootTabActivity root;
    private StoresActivityGroup group;
    private Store loop;

    private static String day(int fromToday) {
        // Adds fromToday whole days of 86,400,000 ms each to the current time, so day(9) is nine
        // days ahead. The long literal keeps the product out of int range.
        return DAY.format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    @Before
    public void setUp() throws Exception {
        root = AppHost.startRoot(new Intent());
        // The location is set again on the list at its own context, because each activity's
        // context has its own LocationManager.
        AppHost.setLocation(root, 41.8800, -87.6300);

        // Built the way ContentService builds them from the stores' KML.
        loop = new Store("Loop Comics", "120 W Madison St\nChicago, IL 60602", 41.8819, -87.6318);
        loop.setPhone("(312) 555-0140");
        loop.setEmail("hello@loop-comics.example");
        loop.setUrl("http://loop-comics.example/");
        loop.setTwitter("loopcomics");
        // Every day runs from one hour before the current hour to 59 minutes past the next one, so
        // the store reads Open now. At hour 14 that gives "13:0" to "15:59". At hour 0 the start
        // is clamped to "0:0", and at hour 23 the end is "23:59" so it stays within the day.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (String d : Store.days) {
            loop.setHours(d, Math.max(0, hour - 1) + ":0", hour == 23 ? "23:59" : (hour + 1) + ":59");
        }
        // Signing is added second, yet the tests read it as loop.events().get(0) and Trade Sale as
        // get(1).
        loop.addEvent(new Event("Trade Sale", "Half off trades.", day(0), day(9), day(9), day(11), null));
        loop.addEvent(new Event("Signing", "Mara Quill signs.", day(0), day(2), day(2), day(2), "http://loop-comics.example/events"));
        Store oak = new Store("Oak Park Heroes", "1010 Lake St\nOak Park, IL 60301", 41.8885, -87.8003);
        for (String d : Store.days) {
            // Opening and closing at "0:0" every day is what the tests expect to show as Closed.
            oak.setHours(d, "0:0", "0:0");
        }
        Store bay = new Store("Bay Area Longboxes", "500 Market St", 37.7897, -122.3990);
        ArrayList<Store> stores = new ArrayList<Store>();
        // The stores are added farthest first, and the list still shows Loop, Oak Park, Bay Area,
        // so row order comes from distance, not from insertion.
        stores.add(bay);
        stores.add(oak);
        stores.add(loop);
        ContentCatalog.getInstance(root).setLocalStores(stores);

        group = AppHost.startTab(root, "stores");
        StoresListActivity list = AppHost.current(group);
        // The list activity reads the location from its own LocationManager, so it needs its own
        // copy before refresh re-queries.
        AppHost.setLocation(list, 41.8800, -87.6300);
        list.refresh();
    }

    private String row(ListView list, int position) {
        // Builds the adapter's view for the row and flattens its visible text, one line per
        // non-empty TextView.
        return AppHost.text(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void listShowsEventsThenLocalStoresWithStatusAndDistance() {
        StoresListActivity activity = AppHost.current(group);
        ListView list = activity.getListView();
        // Six rows: two section headers, a single event row even though Loop Comics has two
        // events, and the three stores.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Current & Upcoming Events\n", row(list, 0));
        String firstEvent = new SimpleDateFormat("M/d").format(loop.events().get(0).getEventStart()) + ": Signing";
        assertEquals("Loop Comics\n" + firstEvent + "\n", row(list, 1));
        assertEquals("Local Stores\n", row(list, 2));
        // The store lies about 0.0019° north and 0.0018° west of the device, roughly 0.13 and 0.09
        // miles, so 0.16 miles rounds to 0.2. Oak Park's 0.17° of longitude gives about 8.8 miles
        // the same way.
        assertEquals("Loop Comics\nOpen, 0.2 miles\n", row(list, 3));
        assertEquals("Oak Park Heroes\nClosed, 8.8 miles\n", row(list, 4));
        // Bay Area's distance is matched by pattern (18xx.x miles) rather than exactly.
        assertTrue(row(list, 5).matches("Bay Area Longboxes\n18\\d\\d\\.\\d miles\n"));
        // Starting the list also starts a service whose class name ends in ContentService.
        assertTrue(shadowOf(root.getApplication()).getNextStartedService().getComponent().getClassName().endsWith("ContentService"));
    }

    @Test
    public void storeShowsHoursAndContactsAndOpensItsEvents() {
        StoresListActivity list = AppHost.current(group);
        // Position 3 is the Loop Comics row under the Local Stores header.
        list.getListView().performItemClick(null, 3, list.getListView().getItemIdAtPosition(3));

        StoreActivity store = AppHost.current(group);
        assertEquals("Loop Comics", ((TextView) store.findViewById(R.id.StoreNameValue)).getText().toString());
        assertEquals("(312) 555-0140", ((TextView) store.findViewById(R.id.StorePhoneValue)).getText().toString());
        String days = ((TextView) store.findViewById(R.id.StoreHoursDays)).getText().toString();
        assertTrue(days.startsWith("Sunday: \nMonday: "));
        String hours = ((TextView) store.findViewById(R.id.StoreHoursValue)).getText().toString();
        assertEquals(7, hours.split("\n").length);
        // Lines use 12-hour times with am/pm, and the first day ends at :59, matching the hours
        // set in setUp.
        assertTrue(hours, hours.split("\n")[0].matches("\\d+:\\d\\d[ap]m - \\d+:59[ap]m"));

        // email, web, twitter and map: no facebook, and no phone while the device has no line
        assertEquals(4, contactButtons(store));
        // A device with no app for e-mail says so.
        shadowOf(root.getApplication()).checkActivities(true);
        ((ViewGroup) ((ViewGroup) store.findViewById(R.id.StoreContactOptions)).getChildAt(0)).getChildAt(0).performClick();
        // With activity checking on, Robolectric fails startActivity for an intent that no
        // activity resolves, and the store screen reports that failure as this toast.
        assertEquals("Unable to create e-mail.", ShadowToast.getTextOfLatestToast());
        // Checking is turned off again so the event URL click below is recorded instead of
        // failing.
        shadowOf(root.getApplication()).checkActivities(false);

        ViewGroup events = (ViewGroup) store.findViewById(R.id.EventsList);
        assertEquals(2, events.getChildCount());
        // Trade Sale spans several days, so its row shows a range that ends at its end date.
        assertTrue(((TextView) events.getChildAt(1)).getText().toString().endsWith(" to "
                + new SimpleDateFormat("M/d").format(loop.events().get(1).getEventEnd()) + ": Trade Sale"));
        // Clicking the first event row, Signing, pushes an EventActivity onto the group.
        events.getChildAt(0).performClick();

        EventActivity event = AppHost.current(group);
        assertEquals("Signing", ((TextView) event.findViewById(R.id.EventNameValue)).getText().toString());
        assertEquals(new SimpleDateFormat("MMMM d").format(loop.events().get(0).getEventStart()) + ": Loop Comics",
                ((TextView) event.findViewById(R.id.EventSubtitleValue)).getText().toString());
        assertEquals("Mara Quill signs.", ((TextView) event.findViewById(R.id.EventDescriptionValue)).getText().toString());
        event.findViewById(R.id.EventUrlValue).performClick();
        // The URL click starts an activity whose data is the event's URL.
        assertEquals("http://loop-comics.example/events", shadowOf(event).getNextStartedActivity().getDataString());

        // Gives the device a phone line while the event screen is on top.
        shadowOf((TelephonyManager) store.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("555-0100");
        group.popIntent();
        // Popping shows the same StoreActivity instance again, not a new one.
        assertEquals(store, AppHost.current(group));
        // Now five buttons: the contact row is rebuilt when the screen comes back. The event list
        // keeps two rows, so it is not filled twice.
        assertEquals(5, contactButtons(store));
        assertEquals(2, events.getChildCount());
    }

    @Test
    public void listClosesReplacedCursorsAndStopsObservingOnceDestroyed() {
        StoresListActivity list = AppHost.current(group);
        // Reads the private field "cursor" by reflection, so renaming that field breaks this test.
        Cursor shown = ReflectionHelpers.getField(list, "cursor");
        list.refresh();
        // refresh swaps in a new cursor and closes the one it replaces.
        assertTrue(shown.isClosed());

        // A destroyed list no longer refreshes on catalog changes.
        StoresListActivity destroyed = Robolectric.buildActivity(StoresListActivity.class).setup().destroy().get();
        Cursor last = ReflectionHelpers.getField(destroyed, "cursor");
        // Idling the main looper runs any content observer. An unchanged cursor afterwards shows
        // that the destroyed list stopped observing the catalog.
        root.getContentResolver().notifyChange(ContentCatalog.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        assertEquals(last, ReflectionHelpers.getField(destroyed, "cursor"));
    }

    private static int contactButtons(StoreActivity store) {
        // StoreContactOptions holds rows of buttons, so buttons are counted across every row.
        ViewGroup contacts = (ViewGroup) store.findViewById(R.id.StoreContactOptions);
        int buttons = 0;
        for (int i = 0; i < contacts.getChildCount(); i++) {
            buttons += ((ViewGroup) contacts.getChildAt(i)).getChildCount();
        }
        return buttons;
    }

    @Test
    public void storeWithoutEventsOrPhoneLineHidesThem() {
        StoresListActivity list = AppHost.current(group);
        // Position 4 is Oak Park Heroes.
        list.getListView().performItemClick(null, 4, list.getListView().getItemIdAtPosition(4));

        StoreActivity store = AppHost.current(group);
        assertEquals("Oak Park Heroes", ((TextView) store.findViewById(R.id.StoreNameValue)).getText().toString());
        assertEquals(View.GONE, store.findViewById(R.id.EventsLabel).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.StorePhoneValue).getVisibility());
        // Every day reads Closed because of the "0:0" to "0:0" hours.
        assertTrue(((TextView) store.findViewById(R.id.StoreHoursValue)).getText().toString().startsWith("Closed\nClosed"));
        // Oak Park has no phone, e-mail, web or Twitter set and the device has no line, so only
        // one contact button is left.
        assertEquals(1, contactButtons(store));

        group.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Going back restores the list with "Selection" set to the clicked position, 4.
        assertEquals(4, ((StoresListActivity) AppHost.current(group)).getIntent().getIntExtra("Selection", -1));
    }
}
