/*
 * Lists the issues under the publisher URI in this screen's intent, one row per _id from a
 * ContentCatalog query. For each row the view binder fetches the full Issue by id and fills name,
 * writers, date and price, a cached thumbnail and a favorite marker. The cursor and adapter are
 * rebuilt on every resume, so changes made on pushed screens show on return. A click pushes the
 * issue screen and saves the row position, which is reselected when the list is shown again.
 */
package us.pelberen.android.classic.app.activities.issues;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.StatefulActivityGroup;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Issue;

/**
 * The issues of one publisher group, newest first, from the intent's publisher URI. The
 * Favorites tab shows the catalog's favorites group with it.
 */
public class IssuesListActivity extends ListActivity {
	/**
	 * Cursor behind the current adapter. It is closed and replaced on each refresh.
	 */
	private Cursor cursor = null;

	public boolean onSearchRequested() {
		return getParent().onSearchRequested();
	}

	public void refresh() {
		final ContentCatalog records = ContentCatalog.getInstance(this);

		// The old cursor is taken out of activity management before it is closed, so the activity
		// stops tracking a cursor that is already closed.
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}

		// Only _id is queried. Every shown field comes from fetchIssue inside the binder.
		cursor = records.query(getIntent().getData(), new String[]{"_id"}, null, null, null);

		startManagingCursor(cursor);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.issue_row, cursor, new String[]{"_id"}, new int[]{R.id.IssueListItem});
		final IssuesListActivity activity = this;

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				Issue issue = records.fetchIssue(Uri.parse("content://us.pelberen.app/issue/" + cursor.getLong(columnIndex)));

				if (issue != null) {
					((TextView) view.findViewById(R.id.ListIssueName)).setText(issue.shortName());
					((TextView) view.findViewById(R.id.ListIssueCreators)).setText(issue.writersString());
					((TextView) view.findViewById(R.id.ListIssueDetails)).setText(issue.releaseDate() + " - " + issue.price());

					// The cached thumbnail when there is one, else the placeholder.
					Drawable cover = null;
					if (issue.thumbFile() != null) {
						File thumb = new File(activity.getExternalCacheDir(), issue.thumbFile());
						if (thumb.exists()) {
							cover = Drawable.createFromPath(thumb.getAbsolutePath());
						}
					}
					if (cover == null) {
						cover = records.noCoverDrawable(activity);
					}
					((ImageView) view.findViewById(R.id.ListCoverImage)).setImageDrawable(cover);

					// Worked out again on each bind, so a favorite set on the issue screen shows
					// once onResume rebuilds the list.
					view.findViewById(R.id.ListFavoriteIcon).setVisibility(records.isFavorite(issue) ? View.VISIBLE : View.GONE);
				}

				// Returns true even when the issue cannot be fetched, so the adapter never writes
				// the raw id into the row.
				return true;
			}
		});

		setListAdapter(adapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent issueIntent = new Intent(Intent.ACTION_VIEW);
		issueIntent.setDataAndType(Uri.parse("content://us.pelberen.app/issue/" + id), Issue.MIME_TYPE);

		Bundle b = new Bundle();
		// pushIntent stores this on this screen's intent, and onResume reads it back.
		b.putInt("Selection", position);

		((StatefulActivityGroup) getParent()).pushIntent(issueIntent, "Issue View", b);
	}

	protected void onResume() {
		super.onResume();

		refresh();

		Bundle b = getIntent().getExtras();

		// For example, clicking row 3 stores Selection 3. After Back, refresh rebuilds the list
		// and setSelection(3) brings that row back into view.
		if (b != null && b.containsKey("Selection")) getListView().setSelection(b.getInt("Selection"));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
