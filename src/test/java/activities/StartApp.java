/*
 * Launches the app from its launcher intent through the disclaimer, splash and main screen under
 * Robolectric, then prints the title, the drawer's sections and the listed article titles. The
 * same class supplies JobsTest's shared helpers. serveFeeds starts one loopback HTTP server for
 * the whole JVM and points the config download at it. launch and follow turn a started intent into
 * a built activity, and idleUntil and listed wait for asynchronous work by advancing the main
 * looper.
 */
package activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.wargeyska.news.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import model.Article;
import model.FeedSection;

import network.NetworkCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: serves stubs/feeds, the news server's stand-in, on this machine and runs the app with
 * Robolectric as its host, the way a phone would, printing what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * This is the base URL for every served file, and its host and port must match what serveFeeds
     * binds.
     */
    static final String SERVER = "http://localhost:8417/";
    /**
     * The field is static and set only once, so the server outlives each test and later calls
     * reuse it.
     */
    private static HttpServer server;

    @Test
    public void start() throws Exception {
        serveFeeds();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent resolves to the disclaimer, which waits for a tap on accept because no
        // acceptance is stored yet.
        Activity disclaimer = launch(launch).get();
        disclaimer.findViewById(R.id.accept).performClick();
        Activity splash = follow(disclaimer).get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        RSSActivity main = (RSSActivity) follow(splash).get();
        ListView list = listed(main);

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ExpandableListAdapter drawer = ((android.widget.ExpandableListView) main.findViewById(R.id.drawer_list)).getExpandableListAdapter();
        for (int i = 0; i < drawer.getGroupCount(); i++)
            System.out.println("Drawer: " + ((FeedSection) drawer.getGroup(i)).getName());
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("Article: " + ((Article) list.getItemAtPosition(i)).getTitle());
    }

    /** Serves the files of stubs/feeds on loopback and points the app's config download at them. */
    static void serveFeeds() throws Exception {
        // Binding port 8417 a second time would fail, so the server starts only on the first call.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 8417), 0);
            server.createContext("/", exchange -> {
                // The request path is resolved under stubs/feeds, relative to the working
                // directory; for example /appconfig.xml maps to stubs/feeds/appconfig.xml.
                File file = new File("stubs/feeds", exchange.getRequestURI().getPath());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                // Only .png files are sent as images, and everything else, including .mp3 and
                // .html, is labelled as UTF-8 XML.
                exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "text/xml; charset=UTF-8");
                // A missing file gets a 404. A length of -1 tells HttpServer there is no body,
                // since 0 would mean chunked, so an empty existing file gets 200 with no body.
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        NetworkCalls.getInstance().CONFIG_URL = SERVER + "appconfig.xml";
    }

    /** Creates, starts and shows the activity that the intent names, as the system would. */
    static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, because its class name is loaded directly.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Launches the activity that the given one started last. */
    static ActivityController<? extends Activity> follow(Activity from) throws ClassNotFoundException {
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** Lets the app's downloads and timers run on the main looper until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The loop polls up to 500 times, each time sleeping 20 ms for real network threads and
        // advancing the looper clock by 20 ms, which gives about 10 s before it fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("timed out waiting for the app");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the main screen lists a feed, and returns that list. */
    static ListView listed(Activity main) throws InterruptedException {
        // The list view appears only once a feed has been shown, so its presence marks the first
        // feed as loaded.
        idleUntil(() -> main.findViewById(R.id.listView) != null);
        return (ListView) main.findViewById(R.id.listView);
    }
}
