/*
 * Shows the local stores list inside a stores activity group, built from a content query whose
 * rows include sentinel ids that stand for two section headers. refresh swaps in a new managed
 * cursor and adapter. onCreate starts the content service if it is not running and registers an
 * observer whose change callbacks call refresh through a handler, and onResume calls refresh
 * again. A custom binder fills each store row: it looks up the store, works out the distance and
 * chooses a blurb. Tapping a row pushes a store view into the group, along with the list position.
 */
package us.pelberen.android.classic.app.activities.stores;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.misc.Mixpanel;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Event;
import us.pelberen.android.classic.app.model.Store;
import us.pelberen.android.classic.app.tasks.ContentService;

public class StoresListActivity extends ListActivity {
    /**
     * Cursor behind the current adapter; refresh closes it and replaces it with a new one.
     */
    private Cursor cursor = null;
    /**
     * Registered in onCreate and unregistered in onDestroy so the resolver does not keep calling
     * back into a destroyed activity.
     */
    private ContentObserver observer = null;

    /**
     * Search is handled by the enclosing activity group rather than by this list.
     */
    public boolean onSearchRequested() {
        return getParent().onSearchRequested();
    }

    /**
     * Manage cursor binding
     */
    public void refresh() {
        ContentCatalog records = ContentCatalog.getInstance(this);

        // Stop managing and close the previous cursor before replacing it, so the activity does
        // not keep a cursor that is no longer shown.
        if (cursor != null) {
            stopManagingCursor(cursor);
            cursor.close();
        }

        // Query local store records
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority("us.pelberen.app");
        builder.path("local-stores");

        // The projection repeats _id. The adapter binds the first copy to the row view, and the
        // binder reads _show_event by position as the last column.
        cursor = records.query(builder.build(), new String[]{"_id", "_id", "_show_event"}, null, null, null);

        startManagingCursor(cursor);

        // Only the _id column is mapped, so the binder below runs once per row and draws the whole
        // row itself.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.store_row, cursor, new String[]{"_id"}, new int[]{R.id.StoreListItem});
        final StoresListActivity activity = this;

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Long.MAX_VALUE and Long.MIN_VALUE are sentinel rows that become the two section
                // headers instead of stores.
                long identifier = cursor.getLong(columnIndex);

                if (identifier == Long.MAX_VALUE) {
                    TextView header = (TextView) view.findViewById(R.id.StoreHeader);
                    header.setVisibility(View.VISIBLE);
                    header.setText("Current & Upcoming Events");

                    (view.findViewById(R.id.StoreRowContents)).setVisibility(View.GONE);
                }
                else if (identifier == Long.MIN_VALUE) {
                    TextView header = (TextView) view.findViewById(R.id.StoreHeader);
                    header.setVisibility(View.VISIBLE);
                    header.setText("Local Stores");

                    (view.findViewById(R.id.StoreRowContents)).setVisibility(View.GONE);
                }
                else {
                    (view.findViewById(R.id.StoreRowContents)).setVisibility(View.VISIBLE);

                    // The row id is appended to the store URI, so id 42 looks up
                    // .../local-stores/42 in the catalog.
                    Uri storeUri = Uri.parse("content://us.pelberen.classic.app/local-stores/" + cursor.getLong(columnIndex));

                    Store store = ContentCatalog.getInstance(activity).fetchStore(storeUri);

                    if (store != null) {

                        // The last projected column is _show_event; any positive value makes the
                        // blurb show the store's first event instead of open/closed status.
                        boolean showEvent = (cursor.getShort(cursor.getColumnCount() - 1) > 0);

                        ImageView image = (ImageView) view.findViewById(R.id.StoreLogo);

                        // Shows the default logo first so a recycled row never keeps the previous
                        // store's logo.
                        image.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_pub));

                        Drawable d = store.logoDrawable(activity);

                        image.setImageDrawable(d);

                        TextView storeName = (TextView) view.findViewById(R.id.StoreName);

                        storeName.setText(store.name());

                        TextView storeBlurb = (TextView) view.findViewById(R.id.StoreBlurb);

                        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                        // Starts from the last network location, which may be null if none is
                        // known.
                        Location here = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);

                        String latString = prefs.getString("default_latitude", "");
                        String lonString = prefs.getString("default_longitude", "");

                        // A saved default location replaces the device location, but only when
                        // both latitude and longitude preferences are non-empty.
                        if(!latString.equals("") && !lonString.equals("")) {
                            here = new Location("User");

                            here.setLatitude(Double.parseDouble(latString));
                            here.setLongitude(Double.parseDouble(lonString));
                        }


                        float[] delta = new float[] { 0, 0, 0 };

                        String distanceString = "Unknown distance";

                        if (here != null) {
                            Location.distanceBetween(here.getLatitude(), here.getLongitude(), store.getLatitude(), store.getLongitude(), delta);

                            // distanceBetween returns meters in delta[0]; dividing by 1609 gives
                            // miles, e.g. 2414 m becomes 1.5 and is shown as "1.5 miles".
                            float miles = (delta[0] / 1609);

                            DecimalFormat df = new DecimalFormat("####0.0");

                            distanceString = df.format(miles) + " miles";
                        }

                        // isOpen returns a Boolean that may be null, meaning the open status is
                        // unknown.
                        Boolean open = store.isOpen();

                        // Blurb priority: an event wins, then unknown status (distance only), then
                        // open in green, then closed in red.
                        if (showEvent) {
                            Event e = store.events().get(0);

                            long now = System.currentTimeMillis();

                            // An event is current when now lies between its start and end
                            // inclusive; such events show "Now:" in green.
                            if (now >= e.getEventStart().getTime() && now <= e.getEventEnd().getTime()) {
                                storeBlurb.setText("Now: " + e.getHeadline());
                                storeBlurb.setTextColor(0xFF00CC00);
                            }
                            else {
                                // Upcoming events are prefixed with their month/day, e.g. a start
                                // on March 5 gives "3/5: " followed by the headline.
                                SimpleDateFormat sdf = new SimpleDateFormat("M/d");

                                storeBlurb.setText(sdf.format(e.getEventStart()) + ": " + e.getHeadline());
                                storeBlurb.setTextColor(storeName.getTextColors());
                            }
                        }
                        else if (open == null) {
                            // With the open status unknown, only the distance is shown, in the
                            // store name's normal color.
                            storeBlurb.setText(distanceString);
                            storeBlurb.setTextColor(storeName.getTextColors());
                        }
                        else if (open.booleanValue()) {
                            storeBlurb.setText("Open, " + distanceString);
                            storeBlurb.setTextColor(0xFF00CC00);
                        }
                        else {
                            storeBlurb.setText("Closed, " + distanceString);
                            storeBlurb.setTextColor(0xFFCC0000);
                        }

                        (view.findViewById(R.id.StoreHeader)).setVisibility(View.GONE);
                    }
                }

                // Returning true tells the adapter the view is bound, so it does not also set the
                // _id as text.
                return true;
            }
        });

        setListAdapter(adapter);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register content observer
        final StoresListActivity activity = this;

        // The handler ignores the message content; every message just rebuilds the list.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                activity.refresh();
            }
        };

        // Trigger catalog refresh
        if (!ContentService.running) {
            // Starts a catalog refresh; its content changes reach this list through the observer
            // registered below.
            startService(new Intent(this, ContentService.class));
        }

        observer = new RootContentObserver(handler);
        // Passing true also reports changes to URIs below the catalog root, such as individual
        // store records.
        getApplicationContext().getContentResolver().registerContentObserver(ContentCatalog.CONTENT_URI, true, observer);
    }

    protected void onDestroy() {
        // Unregisters with the same application context the observer was registered with.
        getApplicationContext().getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Create a detail view intent
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);

        // The clicked row's id becomes the store URI for the detail view.
        storeIntent.setDataAndType(Uri.parse("content://us.pelberen.classic.app/local-stores/" + id), Store.MIME_TYPE);

        // Store the selected list position
        Bundle b = new Bundle();

        // Saves the row position under "Selection"; onResume reads the same key from the intent
        // extras to restore the scroll position.
        b.putInt("Selection", position);

        // Push as a new store view
        StoresActivityGroup.storesGroup.pushIntent(storeIntent, "Store View", b);
    }

    /**
     * Forwards content changes to the given handler.
     */
    public class RootContentObserver extends ContentObserver {
        private Handler _handler;

        public RootContentObserver(Handler handler) {
            super(handler);

            _handler = handler;
        }

        public void onChange(boolean selfChange) {
            // The observer was built with the handler, so onChange arrives on that handler's
            // thread and refreshes the list directly.
            _handler.handleMessage(null);
        }
    }

    protected void onResume() {
        super.onResume();

        // Rebinds on every resume so the list reflects data that changed while another view was on
        // top.
        refresh();

        Bundle b = getIntent().getExtras();

        // Selects the saved position only when the launching intent carried a "Selection" extra.
        if (b != null && b.containsKey("Selection")) getListView().setSelection(b.getInt("Selection"));

        Mixpanel.logEvent(this, "Viewed Local Stores List", new HashMap<String, String>());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so this activity performs none of the default key
        // handling and reports every key as unhandled.
        return false;
    }
}
