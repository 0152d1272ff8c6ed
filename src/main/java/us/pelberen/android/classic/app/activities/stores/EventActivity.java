/*
 * Displays one store event's headline, date range, store name, description and optional link. The
 * layout is set once in onCreate, and onResume refills the views on every resume from the event
 * that the launching intent's data URI points to. If the event or its store cannot be found, the
 * screen asks its parent StatefulActivityGroup to pop its intent instead of showing anything.
 * Search requests are passed up to the parent activity.
 */
package us.pelberen.android.classic.app.activities.stores;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.StatefulActivityGroup;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Event;
import us.pelberen.android.classic.app.model.Store;

/** Shows the details of a single store event */
public class EventActivity extends Activity {
	@Override
	public boolean onSearchRequested() {
		// getParent() must be non-null here, which holds only while this activity runs inside an
		// activity group.
		return getParent().onSearchRequested();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The lookup uses the intent's data URI. A null event or a null store sends control to the
		// pop branch at the end.
		final Event event = ContentCatalog.getInstance(this).fetchEvent(getIntent().getData());
		Store store = null;
		if (event != null) store = event.getStore();	
		if (event != null && store != null) {
			ScrollView scroll = (ScrollView) findViewById(R.id.EventScroll);
			scroll.setVerticalScrollBarEnabled(false);
			ImageView imageView = (ImageView) findViewById(R.id.EventStorefront);
			// The storefront image is not shown on event screens.
			imageView.setVisibility(View.GONE);
			TextView name = (TextView) findViewById(R.id.EventNameValue);
			name.setText(event.getHeadline());
			TextView subtitle = (TextView) findViewById(R.id.EventSubtitleValue);
			// The "MMMM d" pattern gives the full month name and the day, so two times on the same
			// calendar day format identically.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM d");
			String dateString = sdf.format(event.getEventStart());
			String endString = sdf.format(event.getEventEnd());
			// A range is shown only when the end falls on a different day. A start on March 3 and
			// an end on March 5 give "March 3 to March 5", while a same-day event shows just
			// "March 3".
			if (!endString.equals(dateString)) {
				dateString += " to " + endString;
			}
			subtitle.setText(dateString + ": " + store.name());
			TextView description = (TextView) findViewById(R.id.EventDescriptionValue);
			description.setText(event.getDescription());
			Button url = (Button) findViewById(R.id.EventUrlValue);
			// The link button is shown only when the event has a URL, and a click opens that URL
			// with a generic VIEW intent.
			if (event.getUrl() != null) {
				url.setVisibility(View.VISIBLE);
				url.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getUrl()));
						startActivity(myIntent);
					}
				});
			} else {
				url.setVisibility(View.GONE);
			}
		} else {
			// With nothing to show, the screen removes itself from the parent's stack. The cast
			// requires the parent to be a StatefulActivityGroup.
			StatefulActivityGroup group = (StatefulActivityGroup) getParent();
			group.popIntent();
		}
	}	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips this activity's default key handling and
		// reports every key as unhandled.
		return false;
	}
}
