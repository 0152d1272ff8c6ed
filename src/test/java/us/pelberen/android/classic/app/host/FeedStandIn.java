package us.pelberen.android.classic.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import us.pelberen.android.classic.app.tasks.ContentService;

/**
 * Host part for tests and the start: runs stubs/feed_server.py once per JVM, makes the device's
 * network and location available as shared/HOST-NOTES.md says, and runs ContentService's work.
 */
public class FeedStandIn {
    private static String base;

    /** The stand-in's address, starting it on a free port the first time. */
    public static synchronized String base() throws Exception {
        if (base == null) {
            final Process process = new ProcessBuilder("python3", "stubs/feed_server.py", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            base = line.substring(line.indexOf("http://"));
        }
        return base;
    }

    /** Points the app at the stand-in, with the network up and the device near downtown Chicago. */
    public static void connect(Context context) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("feed_server", base()).commit();
        setNetwork(context, true);
        AppHost.setLocation(context, 41.8800, -87.6300);
    }

    public static void setNetwork(Context context, boolean available) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, available, available));
        }
    }

    /** Puts the test feeds (src/test/resources/feeds) in the cache, as a fetch would. */
    public static void cacheTestFeeds(Context context) throws Exception {
        for (String week : new String[] { "last-week.xml", "this-week.xml", "next-week.xml" }) {
            copy("feeds/" + week, new File(context.getExternalCacheDir(), week));
        }
    }

    public static void copy(String resource, File to) throws Exception {
        try (InputStream in = FeedStandIn.class.getClassLoader().getResourceAsStream(resource);
                FileOutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
        }
    }

    /** Runs ContentService until its first location fetch and refresh are done, then stops it. */
    public static void runService() throws Exception {
        ServiceController<ContentService> controller = Robolectric.buildService(ContentService.class).create();
        ScheduledExecutorService scheduler = ReflectionHelpers.getField(controller.get(), "scheduler");
        scheduler.submit(() -> { }).get(60, TimeUnit.SECONDS);
        controller.destroy();
        ShadowLooper.idleMainLooper();
    }
}
