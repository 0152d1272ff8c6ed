/*
 * Lists the publisher groups from the catalog, one row per _id. Each row is bound by fetching its
 * Publisher and showing the optional header, the name, the issue count and a fixed logo. onCreate
 * starts ContentService when it is not running and registers a ContentObserver on the catalog URI.
 * The observer calls refresh whenever the catalog reports a change, and onDestroy unregisters it.
 * A click pushes that publisher's issue list and saves the row position for reselection.
 */
package us.pelberen.android.classic.app.activities.issues;

import android.app.ListActivity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.StatefulActivityGroup;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Publisher;
import us.pelberen.android.classic.app.tasks.ContentService;

/**
 * The week's publisher groups, first screen of the Issues tab. It rebuilds its cursor adapter
 * whenever the catalog content changes and on every resume.
 */
public class PublishersListActivity extends ListActivity {
	private Cursor cursor = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy, both on the application context's
	 * resolver.
	 */
	private ContentObserver observer = null;

	public boolean onSearchRequested() {
		return getParent().onSearchRequested();
	}

	public void refresh() {
		final ContentCatalog records = ContentCatalog.getInstance(this);

		// The old cursor is taken out of activity management before it is closed, so the activity
		// no longer tracks it.
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}

		// Only _id is queried. Each row's fields come from fetchPublisher in the binder.
		cursor = records.query(Uri.parse("content://us.pelberen.app/publishers"), new String[]{"_id"}, null, null, null);

		startManagingCursor(cursor);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.publisher_row, cursor, new String[]{"_id"}, new int[]{R.id.PubListItem});

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				Publisher publisher = records.fetchPublisher(Uri.parse("content://us.pelberen.app/publisher/" + cursor.getLong(columnIndex)));

				// If the publisher cannot be fetched, the row is left as its layout has it, and
				// the binder still returns true.
				if (publisher != null) {
					// The header is shown only when headerTitle is non-null. For the count line
					// below, only size 1 takes the singular: 1 gives "1 issue", while 0 and 2 give
					// "0 issues" and "2 issues".
					TextView header = (TextView) view.findViewById(R.id.PubHeader);
					header.setText(publisher.headerTitle());
					header.setVisibility(publisher.headerTitle() == null ? View.GONE : View.VISIBLE);

					((TextView) view.findViewById(R.id.PubName)).setText(publisher.name());
					((TextView) view.findViewById(R.id.IssueCount)).setText(publisher.size() + (publisher.size() == 1 ? " issue" : " issues"));
					((ImageView) view.findViewById(R.id.PubLogo)).setImageResource(R.drawable.default_pub);
				}

				return true;
			}
		});

		setListAdapter(adapter);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Trigger catalog refresh
		if (!ContentService.running) {
			// The service is started only while ContentService.running is false.
			startService(new Intent(this, ContentService.class));
		}

		// The Handler is created in onCreate on the main thread, so onChange, and with it refresh,
		// runs there.
		observer = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				refresh();
			}
		};
		// The true flag counts changes to any URI below CONTENT_URI as well as CONTENT_URI itself.
		getApplicationContext().getContentResolver().registerContentObserver(ContentCatalog.CONTENT_URI, true, observer);
	}

	protected void onDestroy() {
		// Without this the observer would stay registered and keep calling refresh after this
		// activity is gone.
		getApplicationContext().getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent publisherIntent = new Intent(Intent.ACTION_VIEW);
		publisherIntent.setDataAndType(Uri.parse("content://us.pelberen.app/publisher/" + id), Publisher.MIME_TYPE);

		Bundle b = new Bundle();
		b.putInt("Selection", position);

		((StatefulActivityGroup) getParent()).pushIntent(publisherIntent, "Publisher View", b);
	}

	protected void onResume() {
		super.onResume();

		refresh();

		Bundle b = getIntent().getExtras();

		// This is the position saved by onListItemClick. The group hands it back as this intent's
		// extras when it shows the list again.
		if (b != null && b.containsKey("Selection")) getListView().setSelection(b.getInt("Selection"));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so this screen handles none of them.
		return false;
	}
}
