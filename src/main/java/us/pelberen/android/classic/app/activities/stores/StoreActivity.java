/*
 * Fills a store detail screen in onResume from the store that the intent's data URI points to. The
 * screen shows a storefront image scaled to the screen width, the name, address, phone, weekly
 * hours and a report-problem button. It also builds wrapped rows of contact buttons and a list of
 * the store's events. Each contact button and event row gets a click listener that either starts
 * an external intent or pushes an event screen onto the parent StatefulActivityGroup. Most of
 * these listeners also log an analytics event through Mixpanel. The dynamic containers are cleared
 * before they are refilled, so repeated resumes do not duplicate rows. When no store is found, the
 * views are left untouched.
 */
package us.pelberen.android.classic.app.activities.stores;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.StatefulActivityGroup;
import us.pelberen.android.classic.app.misc.Mixpanel;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Event;
import us.pelberen.android.classic.app.model.Store;

/** Shows a store's details, hours, contact options and events */
public class StoreActivity extends Activity {
	/**
	 * Display labels indexed 0 (Sunday) to 6. Each index is paired with Store.days at the same
	 * position when hours are read.
	 */
	public static String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

	@Override
	public boolean onSearchRequested() {
		// Search is delegated to the hosting parent, so getParent() must be non-null.
		return getParent().onSearchRequested();
	}


	@Override
	protected void onResume() {
		super.onResume();
		final Store store = ContentCatalog.getInstance(this).fetchStore(getIntent().getData());		
		if (store != null) {
			ScrollView scroll = (ScrollView) findViewById(R.id.StoreScroll);
			scroll.setVerticalScrollBarEnabled(false);
			ImageView imageView = (ImageView) findViewById(R.id.StoreStorefront);
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			Drawable d = store.storefrontDrawable(this);
			if (d == null) {
				d = getResources().getDrawable(R.drawable.shop_placeholder);
			}
			// The image height keeps the drawable's aspect ratio at full screen width. For
			// example, a 640x320 drawable on a 480-pixel-wide screen gives aspect 2.0 and height
			// 240.
			int dWidth = d.getIntrinsicWidth();
			int dHeight = d.getIntrinsicHeight();
			double aspect = ((double) dWidth) / dHeight;
			int height = (int) (width / aspect);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			imageView.setImageDrawable(d);
			TextView name = (TextView) findViewById(R.id.StoreNameValue);
			name.setText(store.name());
			TextView address = (TextView) findViewById(R.id.StoreAddressValue);
			address.setText(store.address());
			String phone = store.phone();
			TextView phoneView = (TextView) findViewById(R.id.StorePhoneValue);
			// The phone line is hidden entirely when the store has no phone.
			if (phone != null) {
				phoneView.setVisibility(View.VISIBLE);
				phoneView.setText(phone);
			} else {
				phoneView.setVisibility(View.GONE);
			}
			TextView storeHours = (TextView) findViewById(R.id.StoreHoursValue);
			TextView storeDays = (TextView) findViewById(R.id.StoreHoursDays);
			String hourString = "";
			String daysString = "";
			// Hours are reparsed from "H:m" strings and shown as lowercase 12-hour times, so
			// "17:30" becomes "5:30pm".
			SimpleDateFormat backend = new SimpleDateFormat("H:m");
			SimpleDateFormat friendly = new SimpleDateFormat("h:mma");
			// Each day adds one line to both strings, with a newline before every day after the
			// first, so the day labels and hours line up row by row.
			for (int i = 0; i < days.length; i++) {
				if (i > 0) {
					hourString += "\n";
					daysString += "\n";
				}
				daysString += days[i] + ": ";
				String[] hours = store.getHours(Store.days[i]);
				// getHours must return at least one element. A single element is shown verbatim,
				// while two or more are treated as opening and closing times.
				if (hours.length < 2) {
					hourString += hours[0];		
				} else {
					try {
						Date start = backend.parse(hours[0]);
						Date end = backend.parse(hours[1]);
						hourString += friendly.format(start).toLowerCase() + " - " + friendly.format(end).toLowerCase();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			storeHours.setText(hourString);
			storeDays.setText(daysString);
			Button reportProblem = (Button) findViewById(R.id.ReportProblemLabel);
			// Captured so that the anonymous listeners can use the activity as the context for
			// toasts and analytics.
			final StoreActivity activity = this;
			reportProblem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The first attempt asks for an e-mail app through the message/rfc822 type. If
					// none is found, a second intent without a type lets any ACTION_SEND handler
					// respond. Only when that also fails is a toast shown.
					try {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						String aEmailList[] = {
								"store-report@shop-feedback.example"
						};
						emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Store Report: " + store.slug());
						emailIntent.putExtra(Intent.EXTRA_TEXT, "Please describe the problem with the store listing below.\n\n");
						startActivity(emailIntent);
					} catch (ActivityNotFoundException ex) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						String aEmailList[] = {
								"store-report@shop-feedback.example"
						};
						emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Store Report: " + store.slug());
						emailIntent.putExtra(Intent.EXTRA_TEXT, "Please describe the problem with the store listing below.\n\n");
					
						try {
							startActivity(emailIntent);
						} catch (ActivityNotFoundException ex2) {
							Toast.makeText(activity, "Unable to create e-mail.", Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			LinearLayout ll = (LinearLayout) findViewById(R.id.StoreContactOptions);
			// Clearing first keeps contact rows from piling up on each resume.
			ll.removeAllViews();
			final int size = 48;
			final int buffer = 10;
			// Usable row width is the screen width minus two buffers and a further fixed 116
			// pixels.
			int displayWidth = getWindowManager().getDefaultDisplay().getWidth() - buffer*2 - 116;
			int currentWidth = 0;
			LinearLayout thisLayout = null;
			// Options are laid out left to right in this order. Each shown button takes size +
			// buffer = 58 pixels of its row.
			for (String option: new String[] {"phone", "email", "web", "twitter", "facebook", "map"}) {
				// start a new row when the next button would not fit
				if (currentWidth + size + buffer >= displayWidth || thisLayout == null) {
					// The first option always opens a row, since thisLayout starts null. On a
					// 480-pixel screen the limit is 480 - 20 - 116 = 344. After five buttons
					// currentWidth is 290, and 290 + 58 = 348 >= 344, so the sixth button starts a
					// new row.
					thisLayout = new LinearLayout(this);
					thisLayout.setOrientation(LinearLayout.HORIZONTAL);
					ll.addView(thisLayout);
					currentWidth = 0;
				}
				// target stays null for an option that is unavailable or has no value, and such an
				// option adds no button.
				String target = null;
				int drawableId = 0;
				Button.OnClickListener click = null;
				if (option.equals("phone")) {
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					// The phone button appears only when the device reports a line number and the
					// store has a phone. It opens the dialer with separators stripped rather than
					// placing the call.
					if (tm.getLine1Number() != null) {
						target = store.phone();
						drawableId = R.drawable.action_phone;
						click = new Button.OnClickListener() {
							public void onClick(View v) {
								String number = PhoneNumberUtils.stripSeparators(store.phone());
								Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
								activity.startActivity(callIntent);
								HashMap<String, String> properties = new HashMap<String, String>();
								properties.put("Store Name", store.name());
								Mixpanel.logEvent(activity, "Called Store", properties);
							}
						};
					}
				}
				if (option.equals("email")) {
					target = store.email();
					drawableId = R.drawable.action_email;
					click = new Button.OnClickListener() {
						public void onClick(View v) {
							// This uses the same two-step fallback as the report button, addressed
							// to the store. Analytics is logged after either attempt succeeds, but
							// the early return skips it when both fail.
							try {
								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.setType("message/rfc822");
								String aEmailList[] = {
										store.email()
								};
								emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
								emailIntent.putExtra(Intent.EXTRA_TEXT, "");
								startActivity(emailIntent);
							} catch (ActivityNotFoundException ex) {
								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								String aEmailList[] = {
										store.email()
								};
								emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
								emailIntent.putExtra(Intent.EXTRA_TEXT, "");
								try {
									startActivity(emailIntent);
								} catch (ActivityNotFoundException ex2) {
									Toast.makeText(activity, "Unable to create e-mail.", Toast.LENGTH_LONG).show();
									return;
								}
							}
							HashMap<String, String> properties = new HashMap<String, String>();
							properties.put("Store Name", store.name());
							Mixpanel.logEvent(activity, "Started E-Mailing Store", properties);
						}
					};
				}
				if (option.equals("web")) {
					target = store.url();
					drawableId = R.drawable.action_web;
					click = new Button.OnClickListener() {
						public void onClick(View v) {
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(store.url()));
							startActivity(myIntent);
							HashMap<String, String> properties = new HashMap<String, String>();
							properties.put("Store Name", store.name());
							Mixpanel.logEvent(activity, "Visited Store Website", properties);
						}
					};
				}
				if (option.equals("map")) {
					// The map button is left out on devices whose model or product name contains
					// these strings.
					if (!Build.MODEL.contains("Kindle") && !Build.PRODUCT.contains("NOOK")) {
						target = store.address();
						drawableId = R.drawable.action_map;
						click = new Button.OnClickListener() {
							public void onClick(View v) {
								double lat = store.getLatitude();
								double lng = store.getLongitude();
								try {
									// The geo URI centres on the store's coordinates and queries
									// its name with spaces turned into '+', so "Main Street Books"
									// becomes "Main+Street+Books".
									Intent myIntent = new Intent(Intent.ACTION_VIEW, 
											Uri.parse("geo:" + lat + "," + lng + "?q=" + store.name().replaceAll(" ", "+")));
									startActivity(myIntent);
									HashMap<String, String> properties = new HashMap<String, String>();
									properties.put("Store Name", store.name());
									Mixpanel.logEvent(activity, "Visited Store Map", properties);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(activity, "Unable to open map.", Toast.LENGTH_LONG).show();
								}									
							}
						};
					}
				}
				if (option.equals("facebook")) {
					target = store.facebook();
					drawableId = R.drawable.action_facebook;
					click = new Button.OnClickListener() {
						public void onClick(View v) {
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(store.facebook()));
							startActivity(myIntent);
							HashMap<String, String> properties = new HashMap<String, String>();
							properties.put("Store Name", store.name());
							Mixpanel.logEvent(activity, "Visited Store Facebook Page", properties);
						}
					};
				}
				if (option.equals("twitter")) {
					target = store.twitter();
					drawableId = R.drawable.action_twitter;
					click = new Button.OnClickListener() {
						public void onClick(View v) {
							// The stored value is appended as the path of a profile URL.
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + store.twitter()));
							startActivity(myIntent);
							HashMap<String, String> properties = new HashMap<String, String>();
							properties.put("Store Name", store.name());
							Mixpanel.logEvent(activity, "Visited Store Twitter Page", properties);
						}
					};
				}
				// Each button is a fixed square of size pixels with a transparent background. Only
				// shown buttons advance currentWidth, so skipped options leave no gap.
				if (target != null) {
					ImageButton button = new ImageButton(this);
					button.setImageDrawable(getResources().getDrawable(drawableId));
					button.setMaxHeight(size);
					button.setMaxWidth(size);
					button.setMinimumHeight(size);
					button.setMinimumWidth(size);
					button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					button.setBackgroundColor(Color.TRANSPARENT);
					button.setOnClickListener(click);
					currentWidth += size + buffer;
					thisLayout.addView(button);				
				}
			}
			// ll is reused for the events list, which is also cleared before it is refilled.
			ll = (LinearLayout) findViewById(R.id.EventsList);
			ll.removeAllViews();
			long now = System.currentTimeMillis();
			if (store.hasEvents()) {
				SimpleDateFormat sdf = new SimpleDateFormat("M/d");
			
				for (Event event : store.events()) {
					TextView eventRow = new TextView(this);
					// The listener recovers the event from the row's own text. Since "M/d" dates
					// contain no colon, everything after the first colon and its following space
					// is the headline. For example, "3/4 to 3/6: Sale" yields "Sale". A headline
					// with no matching event does nothing.
					View.OnClickListener eventClick = new View.OnClickListener() {
						public void onClick(View v) {
							TextView tv = (TextView) v;
							String headline = tv.getText().toString();
							int index = headline.indexOf(":");
							headline = headline.substring(index + 2);
							Event e = store.eventWithHeadline(headline);
							if (e != null) {
								Bundle b = new Bundle();
								Intent eventIntent = new Intent(Intent.ACTION_VIEW);
								// The event screen is opened by pushing a content URI built from
								// the event identifier onto the parent group's stack. The cast
								// requires the parent to be a StatefulActivityGroup.
								eventIntent.setDataAndType(Uri.parse("content://us.pelberen.classic.app/event/" + e.identifier()), Event.MIME_TYPE);
								StatefulActivityGroup parent = (StatefulActivityGroup) activity.getParent();
								parent.pushIntent(eventIntent, "Event View", b);
							}
						}
					};
					eventRow.setTextSize(16);
					String dateString = sdf.format(event.getEventStart());
					String endString = sdf.format(event.getEventEnd());
					if (!dateString.equals(endString)) {
						dateString += " to " + endString;
					}
					eventRow.setText(dateString + ": " + event.getHeadline());
					eventRow.setOnClickListener(eventClick);
					// The full row text is wrapped in an underline span.
					SpannableString s = new SpannableString(eventRow.getText());
					s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
					eventRow.setText(s);
					// Events running at this moment (start <= now <= end, bounds inclusive) get
					// one colour, and all others get another.
					if (event.getEventStart().getTime() <= now && event.getEventEnd().getTime() >= now) {
						eventRow.setTextColor(0xFF00CC00);
					} else {
						eventRow.setTextColor(0xFF4040CC);
					}
					ll.addView(eventRow);
				}
				// One property map with the store name is logged under two event names.
				HashMap<String, String> properties = new HashMap<String, String>();
					properties.put("Store Name", store.name());
					if (store.hasEvents()) {
						properties.put("Events Shown", "True");
					} else {
						properties.put("Events Shown", "False");
					}
					Mixpanel.logEvent(this, "Selected Store", properties);
					Mixpanel.logEvent(this, "Select Store", properties);
			} else {
				// With no events, both the events label and the list are hidden.
				findViewById(R.id.EventsLabel).setVisibility(View.GONE);
				ll.setVisibility(View.GONE);
			}
		}
	}
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips this activity's default key handling and
		// reports every key as unhandled.
		return false;
	}
}
