/*
 * Holds one store's contact details, location, weekly hours and events. It lazily fetches logo and
 * storefront images into the external cache dir, under file names built from the slug. Each image
 * method tries the cached file first. If that fails and ContentService.canUpdate allows, it
 * downloads the image on the calling thread and then calls itself to read the new file. Otherwise
 * it falls back to a bundled placeholder. isOpen reads hours from string pairs stored under
 * "day_open" and "day_close" keys.
 */
package us.pelberen.android.classic.app.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.tasks.ContentService;

public class Store {
	public static final String  MIME_TYPE = "vnd.android.cursor.item/vnd.pelberen.store";
	public static final String NAME = "_name";
	public static final String LOGO = "_logo";
	public static final String ID = "_id";
	public static final String STORE = "_store";
	public static final String SHOW_EVENT = "_show_event";
	private String _name;
	private String _address;
	private double _latitude;
	private double _longitude;
	private String _slug;
	/**
	 * Keys are a day name plus "_open" or "_close", e.g. "monday_open".
	 */
	private HashMap<String, String> _hours = new HashMap<String, String>();
	private String _facebook;
	private String _twitter;

	private Long _identifier = new Long(new Random().nextLong());
	private String _headerTitle = null;
	private ArrayList<Event> _events;
	private String _logoUrl;
	private String _storefrontUrl;
    
	public Store(String name, String address, double latitude, double longitude) {
		_name = name;
		_address = address;
		_latitude = latitude;
		_longitude = longitude;
		_events = new ArrayList<Event>();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return _name + "\n" + _address + "\n(" + _latitude + "," + _longitude + ")";
	}

	public String name() {
		return _name;
	}

	public double getLatitude() {
		return _latitude;
	}

	public Long identifier() {
		return _identifier;
	}

	public void setHeaderTitle(String title) {
		_headerTitle = title;
	}
	
	public String headerTitle()
	{
		return _headerTitle;
	}
	private String _email;
	private String _url;
	private String _phone;
	
	public void setEmail(String email) {
		_email = email;
	}

	public void setPhone(String phone) {
		_phone = phone;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public double getLongitude() {
		return _longitude;
	}

	public String phone() {
		return _phone;
	}

	public String address() {
		return _address;
	}

	public String email() {
		return _email;
	}

	public String url() {
		return _url;
	}
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, and Calendar.SUNDAY is 1, so the order must stay
	 * Sunday-first.
	 */
	public static String[] days = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

	public void setHours(String day, String open, String close) {
		_hours.put(day + "_open", open);
		_hours.put(day + "_close", close);
	}

	/**
	 * Returns {open, close}, or {"Closed"} when both times are equal (e.g. "09:00" and "09:00"),
	 * or {"Unknown"} when either time is missing.
	 */
	public String[] getHours(String day) {
		
		String open = _hours.get(day + "_open");
		String close = _hours.get(day + "_close");
		
		if(open != null && close != null)
		{
			if(open.equals(close))
			{
				return new String[] { "Closed" };
			}
			return new String[] { open, close };	
		}
		
		return new String[] { "Unknown" };
		
	}

	/**
	 * Returns null, not false, when hours are unknown or cannot be parsed as HH:mm. The comparison
	 * is strict, so the exact opening instant counts as closed.
	 */
	public Boolean isOpen() {
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		
		// Get the day
 		Calendar cal = Calendar.getInstance();
 		
 		String day = days[cal.get(Calendar.DAY_OF_WEEK) - 1];
		
		String[] times = getHours(day);
		if(times.length > 1)
		{
			Date open;
			try {
				open = sdf.parse(times[0]);
				Date close = sdf.parse(times[1]);
				Date now = new Date();
				
				// Parsing HH:mm yields a date in 1970, so today's year, month and day are copied
				// onto both times before comparing with now.
				open.setYear(now.getYear());
				open.setMonth(now.getMonth());
				open.setDate(now.getDate());
				
				close.setYear(now.getYear());
				close.setMonth(now.getMonth());
				close.setDate(now.getDate());
				
				return now.after(open) && now.before(close);			

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else if(times[0].equals("Closed"))
		{
			return false;
		}
		
		// If all else fails
		return null;
		
		
	}

	public String slug() {
		return _slug;
	}

	public void setSlug(String slug) {
		_slug = slug;
	}

	public Drawable logoDrawable(Context context) {
		String slug = slug();
		Drawable d = null;
		
		File cacheFile = new File(context.getExternalCacheDir(), slug + "-logo.png");
		
		// On OutOfMemoryError while decoding, the default logo is returned at once and no download
		// is tried.
		if(cacheFile.exists())
		{
			try {
				d = Drawable.createFromPath(cacheFile.getAbsolutePath());				
			}
			catch (OutOfMemoryError error)
			{
				// Fall back to the default logo
				d = context.getResources().getDrawable(R.drawable.default_pub);
				return d;
			}
		}
		
		// d is still null here when there is no cache file or when it could not be decoded.
		if(d == null && _logoUrl != null)
		{
			boolean doUpdate = ContentService.canUpdate(context, false);

			if(doUpdate)
			{
				try {
					URL url = new URL(_logoUrl);
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.setRequestProperty("User-Agent", ContentService.USER_AGENT);
					c.connect();
					FileOutputStream f = new FileOutputStream(cacheFile);
					
					InputStream in = null;
					try {
						in = new BufferedInputStream(c.getInputStream());
						byte[] buffer = new byte[1024];
						int len1 = 0;
						while ( (len1 = in.read(buffer)) > 0 ) {
						    f.write(buffer,0, len1);
						}
					} catch (IOException e) {
						// A partial file would be read as the cached image and never fetched again.
						f.close();
						cacheFile.delete();
						throw e;
					} finally {
						f.close();
						if (in != null) in.close();
						c.disconnect();
					}
					// The URL is cleared before the recursive call, so that call only reads the
					// cache. If the new file cannot be decoded, it returns null rather than the
					// placeholder.
					_logoUrl = null;
					d = logoDrawable(context);
					return d;
				} catch (MalformedURLException e) {
					// A bad URL is dropped so later calls stop retrying. An IOException keeps the
					// URL, so a later call downloads again.
					_logoUrl = null;
				} catch (IOException e) {
					e.printStackTrace();
				}				

			}
			// Reached when downloads are not allowed or the download failed. If there is no URL at
			// all, d stays null.
			d = context.getResources().getDrawable(R.drawable.default_pub);								
		}
		
		return d;
	}

	/**
	 * With a null context, the URL is stored only for a later fetch. Any exception from the fetch
	 * is swallowed.
	 */
	public void setLogoUrl(final String logoUrl, final Context context) {
		try {
			_logoUrl = logoUrl;
			if(context != null)
				logoDrawable(context);
		} catch (Exception e) {
			// Ignore all Exceptions
		}
	}

	public void setFacebook(String fb) {
		_facebook = fb;
	}

	public void setTwitter(String twitter) {
		_twitter = twitter;
	}

	public String facebook() {
		return _facebook;
	}

	public String twitter() {
		return _twitter;
	}

	/**
	 * Unlike setLogoUrl, exceptions from the fetch reach the caller.
	 */
	public void setStorefrontUrl(String storeUrl, Context context) {
		_storefrontUrl = storeUrl;
		if(context != null)
			storefrontDrawable(context);
	}

	/**
	 * Works like logoDrawable, but uses the "-storefront.png" file and the shop placeholder, and
	 * an OutOfMemoryError while decoding is not caught here.
	 */
	public Drawable storefrontDrawable(Context context) {
		String slug = slug();
		Drawable d = null;
		
		File cacheFile = new File(context.getExternalCacheDir(), slug + "-storefront.png");
		
		if(cacheFile.exists())
		{
			d = Drawable.createFromPath(cacheFile.getAbsolutePath());
		}
		
		if(d == null && _storefrontUrl != null)
		{
			boolean doUpdate = ContentService.canUpdate(context, false);

			if(doUpdate)
			{
				try {
					URL url = new URL(_storefrontUrl);
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.setRequestProperty("User-Agent", ContentService.USER_AGENT);
					c.connect();
					FileOutputStream f = new FileOutputStream(cacheFile);
					
					InputStream in = null;
					try {
						in = c.getInputStream();
						byte[] buffer = new byte[1024];
						int len1 = 0;
						while ( (len1 = in.read(buffer)) > 0 ) {
						    f.write(buffer,0, len1);
						}
					} catch (IOException e) {
						// A partial file would be read as the cached image and never fetched again.
						f.close();
						cacheFile.delete();
						throw e;
					} finally {
						f.close();
						if (in != null) in.close();
						c.disconnect();
					}
					_storefrontUrl = null;
					d = storefrontDrawable(context);
					return d;
				} catch (MalformedURLException e) {
					_storefrontUrl = null;
				} catch (IOException e) {
					e.printStackTrace();
				}				

			}
			d = context.getResources().getDrawable(R.drawable.shop_placeholder);
		}
		
		return d;
	}

	/**
	 * Sets the event's back-reference to this store, then re-sorts the whole list with
	 * EventComparator after every add.
	 */
	public void addEvent(Event event) {
		_events.add(event);
		event.setStore(this);
		Collections.sort(_events, new EventComparator());
	}
	
	public ArrayList<Event> events() {
		return _events;
	}	

	public boolean hasEvents() {
		return _events.size() > 0;
	}

	/**
	 * Scans all events. When several share the headline, the last match wins. Returns null if none
	 * matches.
	 */
	public Event eventWithHeadline(String text) {
		Event e = null;
		
		Iterator<Event> iter = _events.iterator();
		
		while(iter.hasNext()) {
			Event event = iter.next();
			if(event.getHeadline().equals(text))
			{
				e = event;
			}
		}
		
		return e;
	}
}
