/*
 * Keeps an in-memory catalog of comic issues, publishers grouped by release week, and local stores
 * with their events, and serves them as content-provider cursors that hold only ids. Callers add
 * issues with addIssue and then call notifyDone. A "publishers" query regroups the issues and
 * refills publisherCache. "publisher/<id>" queries and fetchPublisher read only that cache, so
 * they return nothing until a publishers query has run. Shared collections are read and changed
 * under _updateLock. A handler task tells observers and the widget to refresh every five minutes.
 */
package us.pelberen.android.classic.app.model;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.widget.ComicsProvider;

/**
 * query is overridden, so search-suggestion URIs are answered from the issue list rather than from
 * the superclass's stored recent queries.
 */
public class ContentCatalog extends SearchRecentSuggestionsProvider {

    /**
     * Set both by getInstance and by the constructor, so an instance the system creates as the
     * provider also becomes the shared one.
     */
    private static ContentCatalog _sharedModel = null;
    public static final Uri CONTENT_URI = Uri.parse("content://us.pelberen.app");

    private ArrayList<Issue> issues = new ArrayList<Issue>();
    /**
     * Publisher id to Publisher, holding exactly what the last publishersQuery emitted plus
     * favorites; cleared by clearIssues and at the start of each publishersQuery.
     */
    private HashMap<Long, Publisher> publisherCache = new HashMap<Long, Publisher>();
    /**
     * Date-range labels for the three section headers, replaced through setTitle.
     */
    private String _thisWeekTitle = "This Week";
    private String _lastWeekTitle = "Last Week";
    private String _nextWeekTitle = "Next Week";
    private final ReentrantLock _updateLock = new ReentrantLock();
    private ArrayList<Issue> favoriteCache = new ArrayList<Issue>();
    private ArrayList<Store> stores = new ArrayList<Store>();
    /**
     * Publishers keyed by name for week 0 (fresh), any week other than 0 or 1 (stale) and week 1
     * (soon). They are cleared only by notifyDone, so the Publisher objects from one
     * publishersQuery are reused by the next until then.
     */
    private HashMap<String, Publisher> fresh = new HashMap<String, Publisher>();
    private HashMap<String, Publisher> stale = new HashMap<String, Publisher>();
    private HashMap<String, Publisher> soon = new HashMap<String, Publisher>();
    
    public Publisher favorites;
    
    /**
     * Field initializers run before this body, so handler and incrementWidgetTask already exist
     * when the first refresh is scheduled.
     */
    public ContentCatalog () {
        _sharedModel = this;
        favorites = new Publisher("Favorite Issues");
        favorites.setHeaderTitle("Favorite Issues");
        handler.postDelayed(incrementWidgetTask, WIDGET_UPDATE);
    }

    /**
     * Returns null instead of failing when loading the placeholder image runs out of memory.
     */
    public Drawable noCoverDrawable(final Context c) {
        Drawable result = null;
        try {
            result = c.getResources().getDrawable(R.drawable.no_cover);
        } catch (OutOfMemoryError e) {
        }
        return result;
    }

    /**
     * Every call replaces the remembered context when the given one is non-null, so later
     * notifications and preference reads use the most recent caller's context.
     */
    public static ContentCatalog getInstance(Context c) {
        if (_sharedModel == null) {
            _sharedModel = new ContentCatalog();
        }
        _sharedModel.setContext(c);
        return _sharedModel;
    }

    private void setContext(Context c) {
        if (c != null) {
            lastContext = c;
        }
        // Runs on every getInstance call, binding the suggestion authority and query-only mode.
        setupSuggestions("us.pelberen.app", DATABASE_MODE_QUERIES);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("publisher")) {
            return "vnd.android.cursor.item/vnd.pelberen.publisher";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Returning false reports that provider setup did not complete; the catalog's state is filled
     * later through the public methods.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Dispatches on the first path segment; an unknown segment yields a null cursor. For
     * "publisher" the last segment must parse as a long, otherwise NumberFormatException
     * propagates.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (uri == null) {
            return null;
        }
        Cursor result = null;
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("publishers")) {
            result = publishersQuery(projection, selection, selectionArgs, sortOrder);
        } else if (path.get(0).equals("local-stores")) {
            result = storesQuery(projection, selection, selectionArgs, sortOrder);
        } else if (path.get(0).equals(SearchManager.SUGGEST_URI_PATH_QUERY)) {
            String query = uri.getLastPathSegment().toLowerCase();
            result = suggestionQuery(query);
        } else if (path.get(0).equals("publisher")) {
            String publisher = path.get(path.size() - 1);
            long publisherId = Long.parseLong(publisher);
            result = publisherQuery(publisherId, projection, selection, selectionArgs,
                    sortOrder);
        }
        return result;
    }

    /**
     * Builds up to 50 suggestion rows from issues for which matchesQuery is true. Each row carries
     * the issue id, "series issue" text, the publisher and a VIEW intent for the issue's URI.
     */
    private Cursor suggestionQuery(String query) {
        String[] cols = {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID };
        MatrixCursor result = new MatrixCursor(cols);
        _updateLock.lock();
        try {
            int matchCount = 0;
            ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
            for (int i = 0; i < issues.size() && matchCount < 50; i += 1) {
                Issue s = issues.get(i);
                if (s.matchesQuery(query)) {
                    matchCount += 1;
                    ArrayList<Object> vals = new ArrayList<Object>();
                    vals.add(s.identifier());
                    vals.add(s.series() + " " + s.issue());
                    vals.add(s.publisher());
                    vals.add(Intent.ACTION_VIEW);
                    vals.add(Uri.parse("content://us.pelberen.classic.app/issue/" + s.identifier()));
                    vals.add(SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT);
                    // Series matches are inserted at the front and other matches appended. For
                    // matches A (series), B (publisher only), C (series), the rows come out C, A,
                    // B.
                    if (s.series().toLowerCase().contains(query.toLowerCase())) {
                        rows.add(0, vals);
                    } else {
                        rows.add(vals);
                    }
                    
                }
            }
            for (ArrayList<Object> vals : rows) {
                result.addRow(vals);
            }
        } finally {
            _updateLock.unlock();
        }
        return result;
    }

    /**
     * Emits one row per issue of the cached publisher, sorted by Issue's natural order. An id that
     * is not in publisherCache gives an empty cursor.
     */
    private Cursor publisherQuery(long publisherId, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        String[] cols = { BaseColumns._ID };
        if (projection != null) {
            cols = projection;
        }
        MatrixCursor result = new MatrixCursor(cols);
        Publisher p;
        _updateLock.lock();
        try {
            p = publisherCache.get(publisherId);
        } finally {
            _updateLock.unlock();
        }
        if (p != null) {
            ArrayList<Issue> issues = new ArrayList<Issue>();
            _updateLock.lock();
            try {
                // This local list shadows the catalog's issues field and holds a sorted copy, so
                // the publisher's own list keeps its order.
                issues.clear();
                issues.addAll(p.issues());
                Collections.sort(issues);
                if (issues.size() > 0) {
                    for (Issue issue : issues) {
                        ArrayList<Object> vals = new ArrayList<Object>();
                        for (String col : cols) {
                            if (col != null && col.equals(BaseColumns._ID)) {
                                vals.add(issue.identifier());
                            }
                        }
                        result.addRow(vals);
                    }
                }
            } finally {
                _updateLock.unlock();
            }
        }
        return result;
    }

    /**
     * Rebuilds the week groups and returns publisher ids in display order: this week, then next
     * week, then last week. Favorites go into the cache under their own id but are never emitted
     * as a row.
     */
    private Cursor publishersQuery(String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        _updateLock.lock();
        try {
            publisherCache.clear();
        } finally {
            _updateLock.unlock();
        }
        // Refreshes favorites before the grouping, so the favorites Publisher placed in the cache
        // reflects current preferences.
        updateFavoriteCache();
        String[] cols = { BaseColumns._ID };
        if (projection != null) {
            cols = projection;
        }
        
        _updateLock.lock();
        try {
            for (Issue s : issues) {
                String publisherName = s.publisher();
                // Starts from the stale map and switches to fresh or soon for weeks 0 and 1. For
                // example, week 3 stays with stale and week 1 uses soon.
                Publisher p = stale.get(publisherName);
                
                if (s.week() == 0) {
                    p = fresh.get(publisherName);
                } else if (s.week() == 1) {
                    p = soon.get(publisherName);
                }
                
                // The first issue seen for a name in a week creates that week's Publisher. Later
                // issues of the same name and week join it.
                if (p == null) {
                    p = new Publisher(publisherName);
                    if (s.week() == 0) {
                        fresh.put(publisherName, p);
                    } else if (s.week() == 1) {
                        soon.put(publisherName, p);
                    } else {
                        stale.put(publisherName, p);
                    }
                }
                
                p.add(s);
                p.setWeek(s.week());
            }
        } finally {
            _updateLock.unlock();
        }

        _updateLock.lock();
        MatrixCursor result = new MatrixCursor(cols);
        ArrayList<Publisher> publishers = new ArrayList<Publisher>(fresh.values());
        try {
            // Sorting then reversing gives the reverse of Publisher's natural order.
            Collections.sort(publishers);
            Collections.reverse(publishers);
            Publisher others = new Publisher("Other Publishers");
            ArrayList<Publisher> removals = new ArrayList<Publisher>();
            for (Publisher p : publishers) {
                // Publishers with no issues, or named "Unknown Publisher", are folded into one
                // "Other Publishers" group added at the end. If nothing is folded, that group
                // stays empty and the size check below drops it.
                if (p.size() < 1 || p.name().equals("Unknown Publisher")) {
                    removals.add(p);
                    others.addAll(p.issues());
                }
            }
            publishers.removeAll(removals);
            publishers.add(others);

            ArrayList<Publisher> lastpubs = new ArrayList<Publisher>(stale.values());
            Collections.sort(lastpubs);
            Collections.reverse(lastpubs);
            others = new Publisher("Other Publishers");
            removals = new ArrayList<Publisher>();
            for (Publisher p : lastpubs) {
                if (p.size() < 1 || p.name().equals("Unknown Publisher")) {
                    removals.add(p);
                    others.addAll(p.issues());
                }
            }
            lastpubs.removeAll(removals);
            lastpubs.add(others);

            ArrayList<Publisher> nextpubs = new ArrayList<Publisher>(soon.values());
            Collections.sort(nextpubs);
            Collections.reverse(nextpubs);
            others = new Publisher("Other Publishers");
            removals = new ArrayList<Publisher>();
            for (Publisher p : nextpubs) {
                if (p.size() < 1 || p.name().equals("Unknown Publisher")) {
                    removals.add(p);
                    others.addAll(p.issues());
                }
            }
            nextpubs.removeAll(removals);
            nextpubs.add(others);
            
            // The header goes on whichever publisher leads each section after folding, which can
            // be the "Other Publishers" group if every publisher was folded.
            if (publishers.size() > 0) {
                publishers.get(0).setHeaderTitle("This Week: " + _thisWeekTitle);
            }
            
            if (lastpubs.size() > 0) {
                lastpubs.get(0).setHeaderTitle("Last Week: " + _lastWeekTitle);
            }
            if (nextpubs.size() > 0) {
                nextpubs.get(0).setHeaderTitle("Next Week: " + _nextWeekTitle);
            }

            publishers.addAll(nextpubs);
            publishers.addAll(lastpubs);
            // Favorites sit at index 0 only so the loop below caches them. Their row is skipped.
            publishers.add(0, favorites);
        } finally {
            _updateLock.unlock();
        }
        _updateLock.lock();
        try {
            publisherCache.put(favorites.identifier(), favorites);
            for (Publisher p : publishers) {
                // Empty publishers are neither cached nor emitted. A publisher is cached only when
                // the projection includes _ID.
                if (p.size() > 0) {
                    ArrayList<Object> vals = new ArrayList<Object>();
                    for (String col : cols) {
                        if (col != null && col.equals(BaseColumns._ID)) {
                            Long pid = p.identifier();
                            publisherCache.put(pid, p);
                            vals.add(pid);
                        }
                    }
                    if (p != favorites) {
                        result.addRow(vals);
                    }
                }
            }
        } finally {
            _updateLock.unlock();
        }
        // Registers the cursor on CONTENT_URI so the notifyChange calls elsewhere make it requery.
        if (lastContext != null) {
            result.setNotificationUri(lastContext.getApplicationContext().getContentResolver(), CONTENT_URI);
        }
        return result;
    }

    /**
     * Returns stores as rows of id and _show_event flag. If any store has events, the rows are: a
     * marker row (id Long.MAX_VALUE, flag 0), the event stores sorted with StoreEventComparator
     * (flag 1), a second marker row (id Long.MIN_VALUE, flag 0), then the first 20 stores in their
     * current order (flag 0). With 3 stores of which 1 has events, that gives 6 rows. With no
     * events, only the store rows remain.
     */
    private Cursor storesQuery(String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String[] cols = { BaseColumns._ID, "_show_event" };
        if (projection != null) {
            cols = projection;
        }
        MatrixCursor result = new MatrixCursor(cols);
        _updateLock.lock();
        try {
            ArrayList<Store> events = new ArrayList<Store>();
            for (Store store : stores) {
                if (store.hasEvents()) {
                    events.add(store);
                }
            }
            
            Collections.sort(events, new StoreEventComparator());

            if (events.size() > 0) {
                ArrayList<Object> vals = new ArrayList<Object>();
                for (String col : cols) {
                    vals.add("_show_event".equals(col) ? 0 : Long.MAX_VALUE);
                }
                result.addRow(vals);
            }
            
            for (Store store : events) {
                ArrayList<Object> vals = new ArrayList<Object>();
                for (String col : cols) {
                    if (col != null) {
                        if (col.equals(BaseColumns._ID)) {
                            vals.add(store.identifier());
                        } else if (col.equals("_show_event")) {
                            vals.add(1);
                        }
                    }
                }
                result.addRow(vals);
            }

            if (events.size() > 0) {
                ArrayList<Object> vals = new ArrayList<Object>();
                for (String col : cols) {
                    vals.add("_show_event".equals(col) ? 0 : Long.MIN_VALUE);
                }
                result.addRow(vals);
            }
            
            // Stores with events can show up twice: once in the events section and again here.
            for (int i = 0; i < stores.size() && i < 20; i += 1) {
                Store store = stores.get(i);
                ArrayList<Object> vals = new ArrayList<Object>();
                for (String col : cols) {
                    if (col != null) {
                        if (col.equals(BaseColumns._ID)) {
                            vals.add(store.identifier());
                        } else if (col.equals("_show_event")) {
                            vals.add(0);
                        }
                    }
                }
                result.addRow(vals);
            }
        } finally {
            _updateLock.unlock();
        }
        if (lastContext != null) {
            result.setNotificationUri(lastContext.getApplicationContext().getContentResolver(), CONTENT_URI);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    
    protected Context lastContext = null;

    private Handler handler = new Handler();
    /**
     * Repeats on WIDGET_UPDATE. Each run notifies CONTENT_URI observers and broadcasts
     * WIDGET_INCREMENT to the widget provider, but only once a context is known.
     */
    private Runnable incrementWidgetTask = new Runnable() {

        // Update the widget
        public void run() {
            if (lastContext != null) {
                lastContext.getApplicationContext().getContentResolver()
                        .notifyChange(CONTENT_URI, null);
                Intent i = new Intent(lastContext, ComicsProvider.class);
                i.setAction(ComicsProvider.WIDGET_INCREMENT);
                lastContext.sendBroadcast(i);
            }
            // Removing pending copies before re-posting keeps a single scheduled run even if run
            // is also called directly.
            handler.removeCallbacks(incrementWidgetTask);
            handler.postDelayed(incrementWidgetTask, WIDGET_UPDATE);
        }

    };
    /**
     * 5 * 60 * 1000 ms = 300000 ms, five minutes.
     */
    private static final int WIDGET_UPDATE = 5 * 60 * 1000;

    /**
     * Uses the same week mapping as publishersQuery: 0 this week, 1 next week, any other value
     * last week.
     */
    public void setTitle(String dateRange, int week) {
        if (week == 0) {
            _thisWeekTitle = dateRange;
        } else if (week == 1) {
            _nextWeekTitle = dateRange;
        } else {
            _lastWeekTitle = dateRange;
        }
    }

    /**
     * Leaves the week maps and favorites in place; notifyDone clears the maps.
     */
    public void clearIssues() {
        _updateLock.lock();
        try {
            issues.clear();
            publisherCache.clear();
        } finally {
            _updateLock.unlock();
        }
        if (lastContext != null) {
            lastContext.getApplicationContext().getContentResolver()
                    .notifyChange(CONTENT_URI, null);
        }
    }

    /**
     * Clearing the week maps makes the next publishersQuery regroup the current issues from
     * scratch instead of adding to the old groups.
     */
    public void notifyDone() {
        _updateLock.lock();
        try {
            fresh.clear();
            stale.clear();
            soon.clear();
        } finally {
            _updateLock.unlock();
        }
        if (lastContext != null) {
            lastContext.getApplicationContext().getContentResolver()
                    .notifyChange(CONTENT_URI, null);
            updateFavoriteCache();
        }
    }

    public void addIssue(Issue issue) {
        _updateLock.lock();
        try {
            issues.add(issue);
        } finally {
            _updateLock.unlock();
        }
    }

    /**
     * Scans issues linearly and returns the last one whose id equals the URI's final segment, or
     * null. A non-numeric segment throws NumberFormatException.
     */
    public Issue fetchIssue(Uri path) {
        if (path == null) {
            return null;
        }
        List<String> p = path.getPathSegments();
        String data = p.get(p.size() - 1);
        Long id = Long.parseLong(data);
        Issue result = null;
        _updateLock.lock();
        try {
            for (Issue i : issues) {
                if (i.identifier().longValue() == id.longValue()) {
                    result = i;
                }
            }
        } finally {
            _updateLock.unlock();
        }
        return result;
    }
    
    /**
     * Looks only in publisherCache, so it finds only publishers from the last publishersQuery, or
     * favorites.
     */
    public Publisher fetchPublisher(Uri path) {
        List<String> p = path.getPathSegments();
        String data = p.get(p.size() - 1);
        Long id = Long.parseLong(data);
        Publisher result = null;
        _updateLock.lock();
        try {
            for (Publisher i : publisherCache.values()) {
                if (i.identifier().longValue() == id.longValue()) {
                    result = i;
                }
            }
        } finally {
            _updateLock.unlock();
        }
        return result;
    }

    /**
     * Answers from favoriteCache as of the last updateFavoriteCache, using Issue's equality.
     */
    public boolean isFavorite(Issue issue) {
        return favoriteCache.contains(issue);
    }

    /**
     * Rebuilds favorites and favoriteCache from all default shared preferences, asking each issue
     * whether the map marks it. Without a context it does nothing and the previous lists stay. The
     * contains checks keep duplicate issues out.
     */
    public void updateFavoriteCache() {
        // Lock and check favorites
        _updateLock.lock();
        try {
            if (lastContext != null) {
                favorites.clear();
                favoriteCache.clear();
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(lastContext);
                Map<String, ?> map = prefs.getAll();
                for (Issue iss : issues) {
                    if (iss.isFavorite(map)) {
                        if (!favoriteCache.contains(iss)) {
                            favoriteCache.add(iss);
                        }
                        if (!favorites.issues().contains(iss)) {
                            favorites.add(iss);
                        }
                    }
                }
            }
        } finally {
            _updateLock.unlock();
        }
    }

    /**
     * Linear scan of stores by id from the last path segment; returns null when none matches.
     */
    public Store fetchStore(Uri path) {
        List<String> p = path.getPathSegments();
        String data = p.get(p.size() - 1);
        Long id = Long.parseLong(data);
        Store result = null;
        _updateLock.lock();
        try {
            for (Store i : stores) {
                if (i.identifier().longValue() == id.longValue()) {
                    result = i;
                }
            }
        } finally {
            _updateLock.unlock();
        }
        return result;
    }

    /**
     * Replaces the store list, then sorts it nearest first from the saved coordinates or the last
     * network location. It needs a context already set through getInstance, since lastContext is
     * used here without a check.
     */
    public void setLocalStores(ArrayList<Store> local) {
        _updateLock.lock();
        try {
            stores.clear();
            stores.addAll(local);
        } finally {
            _updateLock.unlock();
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(lastContext);
        Location origin = null;
        String lat = pref.getString("default_latitude", "");
        String lon = pref.getString("default_longitude", "");
        // Both saved strings must be non-empty. A value that does not parse as a double throws
        // NumberFormatException.
        if (!lat.equals("") && !lon.equals("")) {
            origin = new Location("User");
            origin.setLatitude(Double.parseDouble(lat));
            origin.setLongitude(Double.parseDouble(lon));
        }
        
        // Falls back to the last known network location when no coordinates are saved. With
        // neither, the stores keep the order they came in.
        if (origin == null) {
            LocationManager mgr = (LocationManager)lastContext.getSystemService(Context.LOCATION_SERVICE);
            origin = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        final Location here = origin;
        Comparator<Store> c = new Comparator<Store>() {

            public int compare(Store object1, Store object2) {
                Location loc1 = new Location("network");
                Location loc2 = new Location("network");
                loc1.setLatitude(object1.getLatitude());
                loc1.setLongitude(object1.getLongitude());
                loc2.setLatitude(object2.getLatitude());
                loc2.setLongitude(object2.getLongitude());
                // distanceTo gives metres as a float, so Float.compare orders stores from nearest
                // to farthest.
                return Float.compare(here.distanceTo(loc1), here.distanceTo(loc2));
            }
            
        };
        _updateLock.lock();
        try {
            // The comparator dereferences here, so sorting is skipped when there is no origin.
            if (here != null) {
                Collections.sort(stores, c);
            }
        } finally {
            _updateLock.unlock();
        }
        if (lastContext != null) {
            lastContext.getApplicationContext().getContentResolver()
                    .notifyChange(CONTENT_URI, null);
        }
    }

    /**
     * Returns the favorites' list when any exist, else the catalog's own issues list itself, not a
     * copy.
     */
    public List<Issue> fetchWidgetIssues() {
        if (favorites.size() > 0) {
            return favorites.issues();
        }
        return issues;
    }

    public int count() {
        return issues.size();
    }

    /**
     * Searches every store's events for the id in the last path segment. A non-numeric segment
     * gives null instead of an exception.
     */
    public Event fetchEvent(Uri path) {
        List<String> p = path.getPathSegments();
        String data = p.get(p.size() - 1);
        Event result = null;
        try {
            Long pid = Long.parseLong(data);
            _updateLock.lock();
            try {
                for (Store i : stores) {
                    for (Event e : i.events()) {
                        if (e.identifier() == pid) {
                            result = e;
                        }
                    }
                }
            } finally {
                _updateLock.unlock();
            }
        } catch (NumberFormatException e) {
        }
        return result;
    }

}
