/*
 * Lists an issue's favoritable field/value pairs, each with a checkbox, and keeps the checked
 * state in the default SharedPreferences. onCreate resolves the issue from the intent's data URI
 * through ContentCatalog and passes it to refresh. refresh swaps the managed cursor and installs
 * an adapter whose custom binder fills each row and wires its checkbox. Each toggle writes or
 * removes a preference key, commits it, logs an analytics event and then asks the catalog to
 * update its favorite cache.
 */
package us.pelberen.android.classic.app.activities.issues;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.misc.Mixpanel;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Issue;

public class FavoriteActivity extends ListActivity {
	/**
	 * Intent action that IssueActivity pushes onto its parent group to open this screen.
	 */
	public static final String FAVORITE_VIEW = "us.pelberen.intent.action.FAVORITE";
	public static final String FAVORITE = "_favorite";
	/**
	 * Column names the binder reads from the issue's favorite cursor.
	 */
	public static final String FIELD = "_field";
	public static final String VALUE = "_value";
	
	/**
	 * Held so the next refresh can stop managing the previous cursor before replacing it.
	 */
	private Cursor cursor = null;
		
    public void refresh(Issue issue) {
    	if(cursor != null) {
    		stopManagingCursor(cursor);
    	}
    	
    	// With a null issue nothing is rebound, so any existing adapter stays in place.
    	if(issue != null) {
    		cursor = issue.favoriteCursor();
        	this.startManagingCursor(cursor);
        	
        	// Now create a cursor adapter for this List
        	final ListActivity activity = this;
        	// Only one target view id is given, so the binder is called with the FavoriteRow view
        	// and fills its child views itself.
        	SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, R.layout.favorite_row, cursor, new String[] { BaseColumns._ID, FIELD, VALUE }, new int[] { R.id.FavoriteRow} );
        	
        	// And a custom view binder
        	SimpleCursorAdapter.ViewBinder favViewBinder = new SimpleCursorAdapter.ViewBinder() {
    			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    				String field = cursor.getString(cursor.getColumnIndex(FIELD));
    				TextView fieldView = (TextView)view.findViewById(R.id.FavoriteField);
    				fieldView.setText(field);
    				
    				final String value = cursor.getString(cursor.getColumnIndex(VALUE));
    				// Preference key for this row: field "Writer" and value "Smith" give "Writer:
    				// Smith".
    				final String key = field + ": " + value;
    				
    				TextView valueView = (TextView)view.findViewById(R.id.FavoriteValue);
    				valueView.setText(value);
    				
    				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	            final CheckBox cb = (CheckBox)view.findViewById(R.id.IsFavorite);
    	            
    	            // Only the key's presence marks a favorite; the stored boolean is never read
    	            // here.
    	            boolean checked = prefs.contains(key);
    	            cb.setChecked(checked);
    	            
    	            // A new listener is set on every bind, so a reused row view acts on the key of
    	            // the row it now shows.
    	            cb.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							boolean checked = cb.isChecked();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
							SharedPreferences.Editor editor = prefs.edit();
							
							HashMap<String,String> properties = new HashMap<String,String>();
							// Lowercasing applies only to the analytics property; the preference
							// key keeps the original case.
							properties.put("Field", field.toLowerCase());
							properties.put("Value", value);
							
							if(checked) {
								properties.put("Toggle Action", "Added");
								editor.putBoolean(key, true);
							} else {
								properties.put("Toggle Action", "Removed");
								editor.remove(key);
							}
							
							// Committed synchronously, so the preferences are written before the
							// catalog's favorite cache is updated below.
							editor.commit();
							
							Mixpanel.logEvent(activity, "Toggled Favorite", properties);
							
							ContentCatalog.getInstance(activity).updateFavoriteCache();
						}
	    			});
    	            
    	            // Returning true tells the adapter this view is bound, skipping its default
    	            // text binding.
    	            return true;
    			}
        	};
        	
        	adapter.setViewBinder(favViewBinder);
        	this.setListAdapter(adapter);
    	}
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	ContentCatalog catalog = ContentCatalog.getInstance(this);
    	Issue issue = catalog.fetchIssue(getIntent().getData());
    	refresh(issue);
    }

	@Override
	public boolean onSearchRequested() {
		// This will route calls up to the parent activity.
		return getParent().onSearchRequested();
	}
  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips Activity's default key handling, such as
		// Back finishing this activity.
		return false;
	}
}
