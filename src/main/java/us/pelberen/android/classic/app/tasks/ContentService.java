/*
 * Runs as a long-lived Android service that keeps a local copy of three weekly release feeds,
 * their cover art and a list of nearby shops up to date. On creation it starts a periodic refresh
 * on a one-thread scheduler that downloads the feeds when the network allows, parses them into the
 * shared catalog and then downloads missing thumbnails and covers before pruning old images.
 * Location updates are queued on that same scheduler, so shop lookups and feed refreshes never run
 * at the same time. Timing is coordinated through the `last_update` preference, which
 * `fetchXmlContent` writes and `canUpdate` and `refresh` read or clear. A repeating alarm also
 * broadcasts widget updates while the service exists.
 */
package us.pelberen.android.classic.app.tasks;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import us.pelberen.android.classic.app.R;
import us.pelberen.android.classic.app.activities.misc.RootTabActivity;
import us.pelberen.android.classic.app.model.ContentCatalog;
import us.pelberen.android.classic.app.model.Event;
import us.pelberen.android.classic.app.model.Issue;
import us.pelberen.android.classic.app.model.Store;
import us.pelberen.android.classic.app.widget.ComicsProvider;

public class ContentService extends Service {
	/**
	 * Sent as the User-Agent header on every feed, cover, thumbnail and shop request made here;
	 * the device model is appended once, when the class loads.
	 */
	public static final String USER_AGENT = "Fresh Comics 2.1.9 (Android, " + Build.MODEL + ")";
	/**
	 * Serves two purposes: it sets the scheduler period in `onCreate` and scales the staleness
	 * threshold in `fetchXmlContent`.
	 */
	private static int UPDATE_INTERVAL = 24; // hours
	
	private final IBinder mBinder = new ContentBinder();
	/**
	 * A single worker thread, so refresh runs and location lookups queued from the listener run
	 * one after another rather than in parallel.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> refresherHandler;
	/**
	 * Set and cleared only inside the refresher runnable, so a refresh that is still running when
	 * the next period fires causes that tick to do nothing.
	 */
	private boolean updating = false;
	private LocationListener locationListener = null;
	/**
	 * True from `onCreate` until `onDestroy`, which lets other code check whether the service
	 * instance currently exists.
	 */
	public static boolean running = false;
	public static boolean showSplash = true;
	
	/**
	 * Reads the three cached week files, rebuilds the shared catalog's issues from them and
	 * returns the parsed issues for image downloading. Any exception ends parsing at that point
	 * and is ignored, so weeks already processed stay in the catalog and the array holds only
	 * issues collected so far.
	 */
	protected Issue[] loadXmlContent() {
		ArrayList<Issue> issues = new ArrayList<Issue>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();

	        ContentCatalog records = ContentCatalog.getInstance(null);
	        // The catalog is emptied before any file is read, so a failure on the first file
	        // leaves it with no issues.
	        records.clearIssues();
	        
	        // Week -1, 0 and 1 map to last-week.xml, this-week.xml and next-week.xml, the same
	        // names `fetchXmlContent` writes to.
	        for(int week = -1; week < 2; week++) {
	        	File xmlFile = new File(this.getExternalCacheDir(), "last-week.xml");
	        	if(week == 0) {
	        		xmlFile = new File(this.getExternalCacheDir(), "this-week.xml");
	        	} else if(week == 1) {
	        		xmlFile = new File(this.getExternalCacheDir(), "next-week.xml");
	        	}
		        
		        // A missing or malformed cache file throws here and jumps straight to the empty
		        // catch, skipping this and every later week.
		        Element root = db.parse(xmlFile).getDocumentElement();
		        
		        // extract week title from root node
		        records.setTitle(root.getAttribute("fc:title"), week);
		        
		        // Each `rdf:Description` element is one issue; its child elements hold the fields.
		        NodeList comics = root.getElementsByTagName("rdf:Description");
		        
		        for(int i = 0; i < comics.getLength(); i++) {
		        	Element comic = (Element) comics.item(i);
		        	Issue issue = new Issue(week);
		        	
		        	NodeList children = comic.getChildNodes();
		        	
		        	for(int j = 0; j < children.getLength(); j++) {
		        		Node node = children.item(j);
		        		
		        		if(node instanceof Element) {
		                    Element element = (Element)node;
		                    
		                    // Removes the `fc:` prefix so that, for example, `fc:title` is stored
		                    // under the key `title`.
		                    String localName = element.getTagName().replaceAll("fc:", "");
		                    String value = "";
		                    
		                    // Joins every child node's value to build the element's text before
		                    // trimming it.
		                    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
		                    	value += child.getNodeValue();
		                    }
		                    
		                    value = value.trim();
		                    
		                    // Mature, variant and reprint are flags: the element's presence
		                    // matters, so they are stored with an empty value whatever their text.
		                    if(localName.equals("mature")) {
		                    	issue.setValueForKey("mature", "");
		                    } else if(localName.equals("variant")) {
		                    	issue.setValueForKey("variant", "");
		                    } else if(localName.equals("reprint")) {
		                    	issue.setValueForKey("reprint", "");
		                    } else if(localName.equals("trade")) {
		                    	issue.setValueForKey("format", "Trade Paperback");
		                    } else if(localName.equals("illustrator")) {
		                        issue.addIllustrator(value);
		                        // An illustrator with an `fc:role` attribute is recorded both as
		                        // an illustrator and as a cover illustrator.
		                        if(element.hasAttribute("fc:role")) {
		                        	issue.addCoverIllustrator(value);
		                        }
		                    } else if(localName.equals("writer")) {
		                        issue.addWriter(value);
		                    } else if(localName.equals("cover")) {
		                    	// Only issues that have a cover element reach the returned array,
		                    	// and they are added before the preference filters below, so the
		                    	// array can contain issues the catalog leaves out.
		                    	issues.add(issue);
		                    	issue.setValueForKey(localName, value);
		                    } else {
		                    	// Empty elements are ignored so they don't overwrite a value with
		                    	// a blank.
		                    	if(!value.equals("")) {
			                    	issue.setValueForKey(localName, value);
		                    	}
		                    }
		        		}
		        	}
		        	
		        	// only issues matching the user's filters go into the catalog
		        	if(!prefs.getBoolean("include_mature", true) && issue.isMature()) {
		        		continue;
		        	}
		        	if(!prefs.getBoolean("include_comics", true) && issue.format().equals("Comic Book")) {
		        		continue;
		        	}
		        	if(!prefs.getBoolean("include_trades", true) && issue.format().equals("Trade Paperback")) {
		        		continue;
		        	}
		        	// With no saved preferences, the include flags default to true and the hide
		        	// flags to false, so every issue is kept.
		        	if(prefs.getBoolean("hide_reprints", false) && issue.isReprint()) {
		        		continue;
		        	}
		        	if(prefs.getBoolean("hide_variants", false) && issue.isVariant()) {
		        		continue;
		        	}
		        	records.addIssue(issue);
		        }
		        // Called once per week file, after that week's issues have been added.
		        records.notifyDone();
	        }	        
		} catch(Exception e) {
		}
		
		return issues.toArray(new Issue[0]);
	}
	
	/**
	 * Downloads the three week feeds into the external cache directory when enough time has passed
	 * since `last_update`, showing an ongoing notification for each file. A failed request or
	 * write stops the remaining weeks. The finally block still stores the current time and clears
	 * notifications.
	 */
	private void fetchXmlContent() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		long lastUpdate = prefs.getLong("last_update", 0);
    	
    	NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    	long now = System.currentTimeMillis();
    	
    	// ensure that cache directory exists
    	File cache = getExternalCacheDir();
    	
    	// The download writes straight into this directory, so it has to exist before any
    	// `PrintWriter` opens a file there.
    	if(!cache.exists()) {
    		cache.mkdirs();
    	}
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        
	        // Downloads only when the elapsed time is greater than `3481000 * UPDATE_INTERVAL`,
	        // which is 83,544,000 for the default of 24. A missing `last_update` reads as 0, so
	        // after `refresh` removes it the check always passes.
	        if(now - lastUpdate > 3481000 * UPDATE_INTERVAL) {
			    for(int week = -1; week < 2; week++) {
			    	String message = "Fetching last week's releases...";
					String slug = "last-week";
					File xmlFile = new File(this.getExternalCacheDir(), "last-week.xml");
			        	
		        	if(week == 0) {
		        		message = "Fetching this week's releases...";
		        		slug = "this-week";
		        		xmlFile = new File(this.getExternalCacheDir(), "this-week.xml");
		        	} else if(week == 1) {
		        		message = "Fetching next week's releases...";
		        		slug = "next-week";
		        		xmlFile = new File(this.getExternalCacheDir(), "next-week.xml");
		        	}
		        	
				    // Every progress notification uses id 0, so each week's message replaces the
				    // previous one instead of stacking.
				    Notification notification = new Notification(R.drawable.updating_icon, message, System.currentTimeMillis());
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					notification.flags |= Notification.FLAG_NO_CLEAR;
					CharSequence contentTitle = "Fresh Comics";
					CharSequence contentText = message;
					Intent notificationIntent = new Intent(this, RootTabActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
					nm.notify(0, notification);
				
			        // determine proper size for app_images
			    	WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			    	Display d = wm.getDefaultDisplay();
				     
				    // Takes the larger screen dimension: on a 480 by 800 display `size` becomes
				    // 800 whatever the orientation.
				    int size = d.getWidth();
				     
				    if(d.getHeight() > size) {
				    	size = d.getHeight();
				    }
			        	
		            String sizeArg = "?size=" + size;
		            
					URL url = new URL(prefs.getString("feed_server", "https://weekly-feed.example/") + slug + ".xml" + sizeArg);
					
					// setup HTTP client
					OkHttpClient client = new OkHttpClient.Builder()
							.addNetworkInterceptor(new Interceptor() {
						        @Override
						        public Response intercept(Interceptor.Chain chain) throws IOException {
						            Request originalRequest = chain.request();
						            // Runs as a network interceptor, so the header is applied to
						            // each request the client actually sends.
						            Request requestWithUserAgent = originalRequest.newBuilder()
						                .header("User-Agent", USER_AGENT)
						                .build();
						            return chain.proceed(requestWithUserAgent);
						        }
							})
							.build();
					Request request = new Request.Builder()
							.url(url.toString()).build();
					// A synchronous call that blocks the scheduler thread until the whole response
					// arrives.
					Response response = client.newCall(request).execute();
					
					// Any non-2xx status is turned into an IOException, which the outer catch
					// logs. The remaining weeks are not fetched, and the week files keep their
					// previous contents.
					if (!response.isSuccessful()) {
						response.close();
						throw new IOException("Unexpected code " + response);
					}
					
					// Replaces the cached week file with the full response body, which
					// `loadXmlContent` later parses.
					PrintWriter writer = new PrintWriter(xmlFile);
					writer.print(response.body().string());
					writer.flush();
					writer.close();
					nm.cancelAll();
			    }
	        }
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// always update last cache time, even if something went wrong
			edit.putLong("last_update", now);
	    	// Because this runs whether or not the threshold was passed, every call resets
	    	// `last_update`, and the next download needs the full interval to elapse after this
	    	// call.
	    	edit.commit();
	    	nm.cancelAll();
		}
	}
	
	/**
	 * Deletes cached images that are older than three weeks, then deletes one fixed database file
	 * so it is rebuilt.
	 */
	private void clearExpiredImages() {
		// clear out expired images
    	File cache = this.getExternalCacheDir();
    	final long week = 604800000;
		// The cutoff is three `week` spans before now, 1,814,400,000 milliseconds, and files
		// modified before it are removed.
		long expiration = System.currentTimeMillis() - (week*3);
		ArrayList<File> toDelete = new ArrayList<File>();
    	
    	for(File f : cache.listFiles()) {
    		// Matches the cover files ending in `.jpg` and the thumbnail files ending in `-thumb`
    		// that the two fetch methods store here. Other cached files, such as the week feeds,
    		// are never touched.
    		if((f.getPath().endsWith(".jpg") || f.getPath().endsWith("-thumb")) && f.lastModified() < expiration) {
    			toDelete.add(f);
    		}
    	}
    	
    	// Candidates are collected first and deleted afterwards, so the directory listing is not
    	// changed while the loop is still walking it.
    	for(File f : toDelete) {
    		f.delete();
    	}
    	
    	// clear out cached zip code dbs
    	File zipCache = new File("/data/data/us.pelberen.android.app/databases/zipcodes.mp3");
    	zipCache.delete();
	}
	
	/**
	 * Downloads each issue's cover into the cache unless a file with the same name is already
	 * there. One notification is updated in place with progress. A failure on one issue skips only
	 * that issue.
	 */
	private void fetchCovers(Issue[] issues) {
    	NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    	String message = "Fetching cover images...";
		Notification notification = new Notification(R.drawable.updating_icon, message, System.currentTimeMillis());
    	notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
    	CharSequence contentTitle = "Fresh Comics";
		Intent notificationIntent = new Intent(this, RootTabActivity.class);
    	    	
    	for(int i = 0; i < issues.length; i++) {
    		Issue issue = issues[i];
    		
    		try {
        		// The cache file is named after the last path segment: a cover path ending in
        		// `/abc.jpg` is stored as `abc.jpg`. Two issues whose covers share a final segment
        		// therefore share one file.
        		String[] components = issue.coverFile().split("/");
    			String fileName = components[components.length-1];
    			File cache = this.getExternalCacheDir();
    		    File cacheImage = new File(cache, fileName); 
    		    
    		    // An existing file counts as already downloaded, so cached covers cost no network
    		    // request and no notification update.
    		    if(!cacheImage.exists()) {
    		    	// Counts against the whole array, not just the files that need downloading, so
    		    	// it reads, for example, "(3 of 40)" even when the first two were cached.
    		    	CharSequence contentText = message + " (" + (i+1) + " of " + issues.length + ")";
    		    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    		    	notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
    				nm.notify(0, notification);
    		    	URL url = new URL(issue.coverUrl());
    		    	HttpURLConnection c = (HttpURLConnection) url.openConnection();
    		    	c.setRequestMethod("GET");
    		    	c.setRequestProperty("User-Agent", USER_AGENT);
    		    	c.connect();
    		    	FileOutputStream f = new FileOutputStream(cacheImage);
					InputStream in = null;
					try {
						in = c.getInputStream();

						byte[] buffer = new byte[1024];
						int len1 = 0;

						// Copies the body in 1024-byte chunks until `read` returns -1 at end of
						// stream.
						while ( (len1 = in.read(buffer)) > 0 ) {
							f.write(buffer,0, len1);
						}
					} catch (IOException e) {
						// A partial file would count as cached and never be fetched again.
						f.close();
						cacheImage.delete();
						throw e;
					} finally {
						f.close();
						if (in != null) in.close();
						c.disconnect();
					}
    		    }
    		} catch (MalformedURLException e) {
    		} catch (IOException e) {
    		}
    	}
    	// Clears the progress notification once every issue has been tried.
    	nm.cancelAll();
	}
	
	/**
	 * Mirrors `fetchCovers`, but downloads from `thumbUrl()` and names the cached file after that
	 * URL's last segment. The refresher runs this first, so previews are in place before the
	 * larger covers start downloading.
	 */
	private void fetchThumbnails(Issue[] issues) {
		NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		String message = "Fetching cover previews...";
    	Notification notification = new Notification(R.drawable.updating_icon, message, System.currentTimeMillis());
    	notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
    	CharSequence contentTitle = "Fresh Comics";
		Intent notificationIntent = new Intent(this, RootTabActivity.class);
    	
    	for(int i = 0; i < issues.length; i++) {
    		Issue issue = issues[i];
    		
    		try {
    			String thumb = issue.thumbUrl();
    			String[] components = thumb.split("/");
    			String fileName = components[components.length-1];
    			
    			File cache = this.getExternalCacheDir();
    		    File cacheImage = new File(cache, fileName);
    		    
    		    // Skips issues whose preview is already cached; these files are later aged out by
    		    // `clearExpiredImages` if they end in `-thumb`.
    		    if(!cacheImage.exists()) {
    		    	CharSequence contentText = message + " (" + (i+1) + " of " + issues.length + ")";
    		    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    				notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
    				nm.notify(0, notification);
    				URL url = new URL(thumb);
	    			HttpURLConnection c = (HttpURLConnection) url.openConnection();
	    	    	c.setRequestMethod("GET");
	    	    	c.setRequestProperty("User-Agent", USER_AGENT);
	    	    	c.connect();
	    	    	FileOutputStream f = new FileOutputStream(cacheImage);
					InputStream in = null;
					try {
						in = c.getInputStream();

						byte[] buffer = new byte[1024];
						int len1 = 0;

						while ( (len1 = in.read(buffer)) > 0 ) {
							f.write(buffer,0, len1);
						}
					} catch (IOException e) {
						// A partial file would count as cached and never be fetched again.
						f.close();
						cacheImage.delete();
						throw e;
					} finally {
						f.close();
						if (in != null) in.close();
						c.disconnect();
					}
    		    }
    		} catch (MalformedURLException e) {
    		} catch (IOException e) {
    		}
    	}
    	nm.cancelAll();
	}
	
	/**
	 * Reports whether a refresh may use the network right now. Wi-Fi counts when `use_wifi` is set
	 * and mobile data counts when `use_mobile` is set, and `ignore_prefs` allows either one
	 * regardless of the settings.
	 */
	public static boolean canUpdate(Context me, boolean ignore_prefs) {
		boolean canRefresh = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(me);
    	long lastUpdate = prefs.getLong("last_update", 0);
    	
    	// Before the first completed update, the network settings are bypassed so that the app can
    	// get its initial content over any available connection.
    	if(lastUpdate == 0) {
    		ignore_prefs = true;
    	}
    	
    	boolean useWifi = prefs.getBoolean("use_wifi", true);
		boolean useMobile = prefs.getBoolean("use_mobile", true);
		    	
		ConnectivityManager cm = (ConnectivityManager) me.getSystemService(CONNECTIVITY_SERVICE);
		WifiManager wm = (WifiManager) me.getSystemService(WIFI_SERVICE);
    	
		if(ignore_prefs || useWifi) {
			// Wi-Fi has to be both switched on and reported as available to count.
			if(wm.isWifiEnabled() && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable()) {
				canRefresh = true;
			}
		}
		
		if(ignore_prefs || useMobile) {
			try {
				// A NullPointerException from this lookup is caught, so a missing mobile network
				// entry counts as unavailable instead of failing the check.
				if(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) {
					canRefresh = true;
				}
			} catch(NullPointerException e) {
			}
		}
		
		return canRefresh;
	}
	
	/**
	 * Lets a component in the same process that binds to the service call its methods directly.
	 */
	public class ContentBinder extends Binder {
		public ContentService getService() {
			return ContentService.this;
		}
	}
	
	/**
	 * Sets up three jobs: location listening that triggers shop lookups, the periodic content
	 * refresh, and a repeating widget-update alarm. The listener is called once right away with
	 * the last known network location, which may be null; `updateLocation` handles that case.
	 */
	@Override
	public void onCreate() {
		running = true;
		/** location tracking */
		if(this.locationListener == null) {
			LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			final ContentService service = this;
			
			locationListener = new LocationListener() {				
				@Override
				public void onLocationChanged(final Location location) {
					// The callback only queues the work, so the network fetch and parsing in
					// `updateLocation` run on the scheduler thread, not in the listener callback.
					Runnable locationFetcher = new Runnable() {
						@Override
						public void run() {
							service.updateLocation(location);
						}
					};
					
					scheduler.schedule(locationFetcher, 0, TimeUnit.SECONDS);
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					// nothing to do
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					// nothing to do
				}
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					// nothing to do
				}
			};
			
			// get a location as soon as we can
			locationListener.onLocationChanged(lm.getLastKnownLocation("network"));
			
			// get network location at 10 minute intervals
			lm.requestLocationUpdates("network", 600000, 5000, locationListener);
		}
		
		/** content tracking */
		final ContentService service = this;
		// Order matters here: the feeds are downloaded before they are parsed, and the parsed
		// issues supply the image URLs. Without a usable network the cached files are still
		// parsed, so the catalog is filled from the last download.
		Runnable refresher = new Runnable() {
			@Override
			public void run() {
				if(updating == false) {
					updating = true;
					boolean useNetwork = canUpdate(service, false);
					if(useNetwork) {
						service.fetchXmlContent();
					}
					// Always runs, whether or not a download happened, so the catalog is rebuilt
					// on every tick.
					Issue[] issues = service.loadXmlContent();
					if(useNetwork) {
						// Runs only when downloads are allowed, and cleanup comes last so it
						// prunes only after new images are stored.
						service.fetchThumbnails(issues);
						service.fetchCovers(issues);
						service.clearExpiredImages();
					}
					updating = false;
				}
			}
		};
		
		// The first run starts immediately, then repeats every `UPDATE_INTERVAL*60*60` seconds,
		// which is 86,400 for the default of 24.
		refresherHandler = scheduler.scheduleAtFixedRate(refresher, 0, UPDATE_INTERVAL*60*60, TimeUnit.SECONDS);
		
		/** widget tracking */
		AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, ComicsProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time
		// the service is created. Android's AlarmManager replaces an alarm with a matching intent,
		// so restarts don't stack alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The first widget update broadcast fires 5,000 ms from now and then repeats every 180,000
		// ms on wall-clock time, without waking the device.
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 5000, 180000, pendingIntent);
	}
	
	/**
	 * Works out which position to search from, downloads the shop list for it into the cache and
	 * replaces the catalog's local stores with the parsed result. Fetch errors are only logged,
	 * and parsing then uses whatever copy of the file is already cached.
	 */
	public void updateLocation(Location l) {
		Location location = l;
		
		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		// The listener can pass null when no fix exists yet, so the last known network location is
		// asked for again here.
		if(location == null) {
			location = lm.getLastKnownLocation("network");
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String latString = prefs.getString("default_latitude", "");
		String lonString = prefs.getString("default_longitude", "");
		final Location locationToUse;
		
		// A saved latitude and longitude take priority over the device position, but only when
		// both are non-empty. Both strings must parse as doubles.
		if(!latString.equals("") && !lonString.equals("")) {
			locationToUse = new Location("User");
			locationToUse.setLatitude(Double.parseDouble(latString));
			locationToUse.setLongitude(Double.parseDouble(lonString));
		} else {
			locationToUse = location;
		}
		
		// Without a usable network or any position, nothing is fetched or parsed and the catalog's
		// stores are left unchanged.
		if(canUpdate(this, false) && locationToUse != null) {
	    	File xmlFile = new File(this.getExternalCacheDir(), "local-shops.kml");
	    	
	    	// attempt to fetch the file
    		try {
				URL url = new URL(prefs.getString("feed_server", "https://weekly-feed.example/") + "location/" + locationToUse.getLatitude() + "/" + locationToUse.getLongitude() + "/");
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
		    	c.setRequestMethod("GET");
		    	c.setRequestProperty("User-Agent", USER_AGENT);
		    	c.connect();
	
		    	FileOutputStream f = new FileOutputStream(xmlFile);
				InputStream in = null;
				try {
					in = c.getInputStream();

					byte[] buffer = new byte[1024];
					int len1 = 0;

					while ( (len1 = in.read(buffer)) > 0 ) {
						f.write(buffer, 0, len1);
					}
				} finally {
					f.close();
					if (in != null) in.close();
					c.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
	    	//=================================
	    	// Assume we have all the shop data!
	    	// =================================
	    	try {
			// Runs even when the download above failed, so a previously cached shop file is used
			// if one exists.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();		        
	        Element root = db.parse(xmlFile).getDocumentElement();
	        
	        NodeList pms = root.getElementsByTagName("Placemark");
	        ContentCatalog catalog = ContentCatalog.getInstance(this);
	        ArrayList<Store> localStores = new ArrayList<Store>();
	        
	        for(int i = 0; i < pms.getLength(); i++) {
	        	Element pm = (Element) pms.item(i);
	        	String name = "";
	        	
	        	// The shop name is the joined text of the first `name` element; a placemark
	        	// without one throws a NullPointerException that none of the catches below handle.
	        	NodeList nameChilds = pm.getElementsByTagName("name").item(0).getChildNodes();
	        	
	        	for(int j = 0; j < nameChilds.getLength(); j++) {
	        		Node n = nameChilds.item(j);
	        		name += n.getNodeValue();
	        	}
	        	
	        	Element addyElement = (Element) pm.getElementsByTagName("address").item(0);
	        	String address = "";
	        	
	        	// gather the address components up
	        	NodeList addyChilds = addyElement.getChildNodes();
	        	
	        	// Each text node is trimmed and blank ones are dropped, with newlines between the
	        	// rest: "12 Main St", a child element, then "Springfield" gives "12 Main
	        	// St\nSpringfield". Child elements have no node value, so their
	        	// NullPointerException is caught and they are skipped.
	        	for(int j = 0; j < addyChilds.getLength(); j++) {
	        		try {
		        		String value = addyChilds.item(j).getNodeValue().trim();
		        		if(!value.equals("\n") && !value.equals("\r") && !value.equals("")) {
		        			if(address != "") {
		        				address += "\n";
		        			}
		        			address += value;
		        		}
	        		} catch(NullPointerException e) { }
	        	}
	        	
	        	// Coordinates are read in the KML order of longitude, then latitude:
	        	// "-73.9,40.5,0" gives latitude 40.5 and longitude -73.9.
	        	String coordString = pm.getElementsByTagName("coordinates").item(0).getFirstChild().getNodeValue();
	        	String[] coords = coordString.split(",");
	        	double latitude = Double.parseDouble(coords[1]);
	        	double longitude = Double.parseDouble(coords[0]);
	        	
	        	Store s = new Store(name, address, latitude, longitude);
	        	
	        	// phone number
	        	String phone = null;
	        	// The optional fields that follow all work the same way: only the first matching
	        	// element's first text child is used, and a missing or empty element leaves the
	        	// setter uncalled.
	        	NodeList phones = pm.getElementsByTagName("phoneNumber");
	        	if(phones.getLength() > 0) {
	        		if(phones.item(0).hasChildNodes()) {
	        			phone = phones.item(0).getFirstChild().getNodeValue();
	        		}
	        	}
	        	if(phone != null) {
	        		s.setPhone(phone);
	        	}
	        	
	        	// email
	        	String email = null;
	        	NodeList emails = pm.getElementsByTagName("fc:email");
	        	if(emails.getLength() > 0) {
	        		if(emails.item(0).hasChildNodes()) {
	        			email = emails.item(0).getFirstChild().getNodeValue();
	        		}
	        	}
	        	if(email != null) {
	        		s.setEmail(email);
	        	}
	        	
	        	// url
	        	String url = null;
	        	NodeList urls = pm.getElementsByTagName("fc:url");
	        	if(urls.getLength() > 0) {
	        		if(urls.item(0).hasChildNodes()) {
	        			url = urls.item(0).getFirstChild().getNodeValue();
	        		}
	        	}
	        	if(url != null) {
	        		s.setUrl(url);
	        	}
	        	
	        	// slug
	        	String slug = null;
	        	NodeList slugs = pm.getElementsByTagName("fc:slug");
	        	if(slugs.getLength() > 0 && slugs.item(0).hasChildNodes()) {
	        		slug = slugs.item(0).getFirstChild().getNodeValue();
	        	}
	        	if(slug != null) {
	        		s.setSlug(slug);
	        	}
	        	
	        	// logo
	        	String logo = null;
	        	NodeList logos = pm.getElementsByTagName("fc:logo");
	        	if(logos.getLength() > 0) {
	        		if(logos.item(0).hasChildNodes()) {
	        			logo = logos.item(0).getFirstChild().getNodeValue();
	        		}
	        	}
	        	if(logo != null) {
	        		s.setLogoUrl(logo, this);
	        	}
	        	
	        	// storefront image
	        	String storefront = null;
	        	NodeList storefronts = pm.getElementsByTagName("fc:storefront");
	        	if(storefronts.getLength() > 0) {
	        		if(storefronts.item(0).hasChildNodes()) {
	        			storefront = storefronts.item(0).getFirstChild().getNodeValue();
	        		}
	        	}
	        	if(storefront != null) {
	        		s.setStorefrontUrl(storefront, this);
	        	}
	        	
	        	// facebook
	        	String fb = null;
	        	NodeList fbs = pm.getElementsByTagName("fc:facebook");
	        	if(fbs.getLength() > 0 && fbs.item(0).hasChildNodes()) {
	        		fb = fbs.item(0).getFirstChild().getNodeValue();
	        	}
	        	if(fb != null) {
	        		s.setFacebook(fb);
	        	}
	        	
	        	// twitter
	        	String twitter = null;
	        	NodeList twitters = pm.getElementsByTagName("fc:twitter");
	        	if(twitters.getLength() > 0 && twitters.item(0).hasChildNodes()) {
	        		twitter = twitters.item(0).getFirstChild().getNodeValue();
	        	}
	        	if(twitter != null) {
	        		s.setTwitter(twitter);
	        	}
	        	
	        	// days
	        	String[] days = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
	        	
	        	// Hours are given as "open-close", so "10am-7pm" calls `setHours(day, "10am",
	        	// "7pm")`. Text without a dash is ignored, and any extra dash-separated parts are
	        	// dropped.
	        	for(String day : days) {
	    	    	NodeList dayNodes = pm.getElementsByTagName("fc:" + day);
	    	    	if(dayNodes.getLength() > 0 && dayNodes.item(0).hasChildNodes()) {
	    	    		String hours = dayNodes.item(0).getFirstChild().getNodeValue();
	    	    		String[] comps = hours.split("-");
	    	    		if(comps.length >= 2) {
	    	    			s.setHours(day, comps[0], comps[1]);
	    	    		}
	    	    	}
	        	}
	        	
	        	// events
	        	NodeList events = pm.getElementsByTagName("fc:event");
	        	
	        	// Headline and description are required for each event and are built from their
	        	// non-null child values. The URL is optional.
	        	for(int j = 0; j < events.getLength(); j++) {
	        		Element eventElement = (Element) events.item(j);
	        		String headline = "";
	        		NodeList children = eventElement.getElementsByTagName("fc:headline").item(0).getChildNodes();
	        		
	        		for(int k = 0; k < children.getLength(); k++) {
	        			Node n = children.item(k);
	        			if(n.getNodeValue() != null) {
	        				headline += n.getNodeValue();
	        			}
	        		}
	        			        			
	        		String description = "";
	        		children = eventElement.getElementsByTagName("fc:description").item(0).getChildNodes();
	        		
	        		for(int k = 0; k < children.getLength(); k++) {
	        			Node n = children.item(k);
	        			if(n.getNodeValue() != null) {
	        				description += n.getNodeValue();
	        			}
	        		}
	        		
	        		String eventUrl = "";
	        		try {
		        		children = eventElement.getElementsByTagName("fc:url").item(0).getChildNodes();
		        		
		        		for(int k = 0; k < children.getLength(); k++) {
		        			Node n = children.item(k);
		        			if(n.getNodeValue() != null) {
		        				eventUrl += n.getNodeValue();
		        			}
		        		}
	        		} catch(NullPointerException e) { }
	        		
	        		// A missing or whitespace-only event URL is stored as null instead of as an
	        		// empty string.
	        		if(eventUrl.trim().length() == 0) {
	        			eventUrl = null;
	        		}
	        		
        			// All four date elements must be present with text. The strings are passed on
        			// unparsed, and `Event` reports any parse failure.
        			String promoStart = eventElement.getElementsByTagName("fc:promo_start").item(0).getFirstChild().getNodeValue();
        			String promoEnd = eventElement.getElementsByTagName("fc:promo_end").item(0).getFirstChild().getNodeValue();
        			String eventStart = eventElement.getElementsByTagName("fc:event_start").item(0).getFirstChild().getNodeValue();
        			String eventEnd = eventElement.getElementsByTagName("fc:event_end").item(0).getFirstChild().getNodeValue();
        			// A ParseException drops only this event; the store and its other events are
        			// still added.
        			try {
			        	Event event = new Event(headline, description, promoStart, promoEnd, eventStart, eventEnd, eventUrl);
			        	s.addEvent(event);
        			} catch (ParseException e) {
        				e.printStackTrace();
        			}
	        	}
	        	
	        	localStores.add(s);
	        }
	        
	        // The stores are handed to the catalog only after every placemark has parsed, so a
	        // caught parse error leaves the previous list in place.
	        catalog.setLocalStores(localStores);
	    	    		        
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	} catch (ParserConfigurationException e) {
		    		e.printStackTrace();
		    	} catch (FactoryConfigurationError e) {
		    		e.printStackTrace();
		    	} catch (SAXException e) {
		    		e.printStackTrace();
				}
		} 

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service after it is killed for memory, which
		// runs `onCreate` again and restarts all three jobs.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Passing false lets a refresh that is already running finish; only later runs are
		// cancelled.
		this.refresherHandler.cancel(false);
		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this.locationListener);
		this.locationListener = null;
		// Once the scheduler is shut down it accepts no new tasks, so the location listener is
		// removed first to stop it from queuing work here.
		scheduler.shutdown();
		running = false;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}
	
	/**
	 * Forces a fresh download when some network is available, ignoring the user's connection
	 * settings. It does this by clearing `last_update` and restarting the service, which refreshes
	 * immediately in `onCreate`.
	 */
	public static void refresh(Context context) {
		if(canUpdate(context, true)) {
	    	// clear last update time
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	SharedPreferences.Editor edit = prefs.edit();
	    	// With the key gone, `fetchXmlContent` reads 0 and the staleness check passes, so the
	    	// restarted service downloads all three feeds.
	    	edit.remove("last_update");
	    	edit.commit();
	    	
			// `stopService` returns true only if the service was running. The refresh goes ahead
			// only in that case; otherwise the failure message is shown and nothing is started.
			if(context.stopService(new Intent(context, ContentService.class))) {
				Toast.makeText(context, "Refreshing...", Toast.LENGTH_SHORT).show();
				context.startService(new Intent(context, ContentService.class));
			} else {
				Toast.makeText(context, "Unable to refresh. Please try again later.", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "Unable to refresh. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}
}
