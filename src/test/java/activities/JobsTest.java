/*
 * Drives the app's activities end to end under Robolectric against the loopback server that
 * StartApp.serveFeeds runs. There is one test per user-facing job: disclaimer, splash, main list,
 * drawer, Randomise, article screen, MP3, YouTube, content links, back handling and ads. setUp
 * resets static state that would leak between tests, registers media info for the served MP3 and
 * runs AsyncTasks inline. Most tests start from openMain, which passes through the splash so that
 * NavController holds the parsed config. They then use the helpers at the end to read titles, rows
 * and drawer entries and to follow started intents, waiting through idleUntil, which advances the
 * main looper.
 */
package activities;

import static activities.StartApp.SERVER;
import static activities.StartApp.follow;
import static activities.StartApp.idleUntil;
import static activities.StartApp.listed;
import static activities.StartApp.serveFeeds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.wargeyska.news.R;

import controllers.NavController;

import java.lang.reflect.Field;
import java.util.Arrays;

import model.Feed;
import model.FeedSection;

import network.NetworkCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test a job of ../shared/JOBS.md, run from the app's own activities against stubs/feeds. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The create listener reassigns this every time a MediaPlayer is built, so it always points at
     * the newest player.
     */
    private MediaPlayer player; // the article screen's player, once made

    @Before
    public void setUp() throws Exception {
        // This also puts CONFIG_URL back to the served config, which undoes tests such as
        // splashShowsFailedConfigDownload that point it elsewhere.
        serveFeeds();
        // RSSActivity keeps these in statics, which outlive one test in the shared sandbox
        Field newTitle = RSSActivity.class.getDeclaredField("newTitle");
        newTitle.setAccessible(true);
        newTitle.set(null, null);
        RSSActivity.loadAds = false;
        // The article screen's MP3 plays from the feed's enclosure, prepared on the calling thread
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "port.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // Any AsyncTask the app starts runs its work synchronously on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The three activities share one SharedPreferences file. Declining writes nothing and starts
     * nothing. Accepting stores accepted=1 and opens the splash. A later launch sees the flag,
     * finishes at once and goes straight to the splash.
     */
    @Test
    public void disclaimerAcceptOpensSplashOnceAndForDeclineStoresNothing() throws Exception {
        Activity declined = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        declined.findViewById(R.id.decline).performClick();
        SharedPreferences prefs = declined.getSharedPreferences("disclaimer", Context.MODE_PRIVATE);
        assertTrue(declined.isFinishing());
        assertFalse(prefs.contains("accepted"));
        assertNull(shadowOf(declined).getNextStartedActivity());

        Activity accepted = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        accepted.findViewById(R.id.accept).performClick();
        assertEquals(1, prefs.getInt("accepted", 0));
        assertStarted(SplashActivity.class, accepted);

        Activity again = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertStarted(SplashActivity.class, again);
    }

    @Test
    public void splashBuildsSectionsFromConfigAndOpensMainScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The test polls because the config arrives on a real network thread and not on the main
        // looper.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertStarted(RSSActivity.class, splash);
        // The served config has two sections, and the parser appends Randomise as the third.
        assertEquals(3, NavController.getNavSections().size());
        assertEquals("Sport", NavController.getNavSections().get(1).getName());
    }

    @Test
    public void splashWithoutConnectionOffersWirelessSettings() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash shows a dialog instead of downloading, and its
        // positive button opens the wireless settings screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Connection", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
    }

    @Test
    public void splashShowsFailedConfigDownload() throws Exception {
        // The server has no file at this path and answers 404 with no body, so the splash shows a
        // toast and starts nothing.
        NetworkCalls.getInstance().CONFIG_URL = SERVER + "missing.xml";
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void mainScreenListsFirstFeedAndListsItAgainAfterRotation() throws Exception {
        ActivityController<? extends Activity> main = openMain();
        assertEquals("World News", title(main.get()));
        ListView list = listed(main.get());
        assertEquals(3, list.getCount());
        // The test waits for all three rows to be laid out and for the first row's image to be
        // set, which happens only after the image request completes.
        idleUntil(() -> list.getChildCount() == 3 && ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        assertEquals("Rains return to the north", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());

        // The static article list is emptied before recreation, so the three rows counted
        // afterwards cannot come from the list the first instance left behind.
        controllers.RSSController.articles = new java.util.ArrayList<>();
        main.recreate();
        idleUntil(() -> {
            ListView again = main.get().findViewById(R.id.listView);
            return again != null && again.getCount() == 3;
        });

        // started with no config parsed yet, it downloads the config before the first feed
        Field sections = NavController.class.getDeclaredField("navigationSections");
        // navigationSections is private, so reflection nulls it to make the new screen start as
        // though no config had been parsed.
        sections.setAccessible(true);
        sections.set(null, null);
        Activity fresh = Robolectric.buildActivity(RSSActivity.class).setup().get();
        assertEquals(3, listed(fresh).getCount());
        assertEquals("World News", title(fresh));
        assertEquals(3, drawer(fresh).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void mainScreenShowsFailedFeedDownload() throws Exception {
        ActivityController<? extends Activity> main = openMain();
        // This points the first feed at a missing file, so its next load gets a 404.
        NavController.getNavSections().get(0).getFeeds().get(0).setUrl(SERVER + "missing.xml");
        // With no group expanded, position 0 is the first section's row. That section has a single
        // feed, and the tap loads that feed, which here is the missing file.
        click(drawer(main.get()), 0);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerListsSectionsExpandsAndLoadsTheTappedFeed() throws Exception {
        RSSActivity main = (RSSActivity) openMain().get();
        ExpandableListView drawer = drawer(main);
        assertEquals(3, drawer.getExpandableListAdapter().getGroupCount());
        // Group 2 is Randomise, whose feeds are null, so the adapter reports no children.
        assertEquals(0, drawer.getExpandableListAdapter().getChildrenCount(2));

        // Each tap on position 1 toggles Sport. Once Sport is open, positions 2 and 3 are its two
        // feeds and Randomise moves to 4, so the tap on 3 loads Sport's second feed.
        click(drawer, 1);
        assertTrue(drawer.isGroupExpanded(1));
        click(drawer, 1);
        assertFalse(drawer.isGroupExpanded(1));
        click(drawer, 1);
        click(drawer, 3); // Sport's second feed
        idleUntil(() -> "Athletics".equals(title(main)));
        assertEquals("Record in the 5000 metres", row(listed(main), 0).<TextView>findViewById(R.id.description).getText().toString());

        click(drawer, 0); // World's only feed
        idleUntil(() -> "World News".equals(title(main)));
        assertEquals(3, listed(main).getCount());

        // Opening the drawer sets the title to "News", and closing it restores the current feed's
        // title.
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        layout.openDrawer(drawer, false);
        assertEquals("News", title(main));
        layout.closeDrawer(drawer, false);
        assertEquals("World News", title(main));
    }

    @Test
    public void randomiseListsARandomFeedAndOpensOneOfItsArticles() throws Exception {
        RSSActivity main = (RSSActivity) openMain().get();
        // Position 2 is Randomise when no group is open. It lists some feed and starts the article
        // screen on one of its items, so any of these titles is accepted, and the intent's title
        // extra must match the action bar title.
        click(drawer(main), 2);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent article = assertStarted(ArticleActivity.class, main);
        assertTrue(Arrays.asList("Rains return to the north", "New port opens", "Minister answers readers",
                "Cup final on Friday", "Record in the 5000 metres").contains(article.getStringExtra("arttitle")));
        assertEquals(title(main), article.getStringExtra("title"));

        // a random feed with no stories is listed, and no article opens
        for (FeedSection section : NavController.getNavSections().subList(0, 2))
            for (Feed feed : section.getFeeds())
                feed.setUrl(SERVER + "quiet.xml");
        // Every feed now serves quiet.xml, so whichever feed is picked lists zero rows and no
        // article intent follows.
        click(drawer(main), 2);
        idleUntil(() -> ((ListView) main.findViewById(R.id.listView)).getCount() == 0);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void articleScreenShowsTheTappedArticleSharesItsLinkAndGoesUp() throws Exception {
        RSSActivity main = (RSSActivity) openMain().get();
        // row() builds a fresh row from the adapter. Its image, the row itself and its description
        // each start the same article, and every tap's intent is consumed before the next tap.
        View row = row(listed(main), 0);
        row.findViewById(R.id.image).performClick();
        assertEquals("Rains return to the north", shadowOf(main).getNextStartedActivity().getStringExtra("arttitle"));
        row.performClick();
        assertEquals("Rains return to the north", shadowOf(main).getNextStartedActivity().getStringExtra("arttitle"));
        row.findViewById(R.id.description).performClick();
        // The first two intents were already taken off the queue by getNextStartedActivity, so
        // follow launches the third, which comes from the description tap.
        Activity article = follow(main).get();

        assertEquals("World News", ((ArticleActivity) article).getSupportActionBar().getTitle());
        assertEquals("Rains return to the north", ((TextView) article.findViewById(R.id.article_title)).getText().toString());
        // For this first item the content goes to the WebView through loadDataWithBaseURL, and
        // both media buttons are hidden.
        assertEquals("<p>Farmers welcome the first rains of the season.</p>",
                shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, article.findViewById(R.id.play_pause).getVisibility());
        assertEquals(View.GONE, article.findViewById(R.id.play_yt).getVisibility());

        // The share intent is plain text carrying the article's link, and the home item finishes
        // the screen.
        shadowOf(article).clickMenuItem(R.id.share);
        Intent share = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(SERVER + "rains.html", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(article).clickMenuItem(android.R.id.home);
        assertTrue(article.isFinishing());
    }

    @Test
    public void mp3PlaysPausesAndStopsWhenTheScreenIsLeft() throws Exception {
        // Row 1 is the article whose enclosure is the port.mp3 registered in setUp, so its play
        // button is visible.
        ActivityController<? extends Activity> article = openArticle(openMain().get(), 1);
        Button play = article.get().findViewById(R.id.play_pause);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        play.performClick(); // paused while it buffers: it must not start once ready
        // Idling lets prepare complete. Because of the second tap, the player must stay paused and
        // the label must read Play.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals("Play MP3", play.getText().toString());
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals("Pause MP3", play.getText().toString());
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play MP3", play.getText().toString());
        play.performClick();
        assertTrue(player.isPlaying());
        ShadowMediaPlayer shadow = shadowOf(player);
        // Pausing the activity releases the player, which moves its shadow to the END state.
        article.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());

        article.resume(); // back on the screen, a tap plays it again
        assertEquals("Play MP3", play.getText().toString());
        play.performClick();
        // The new tap builds a fresh player, and the create listener swaps it into player, so this
        // waits on the new one.
        idleUntil(() -> player.isPlaying());
    }

    @Test
    public void youTubePausesTheMp3AndOpensThePlayerWithTheVideoId() throws Exception {
        ActivityController<? extends Activity> article = openArticle(openMain().get(), 1);
        Button play = article.get().findViewById(R.id.play_pause);
        play.performClick();
        idleUntil(() -> player.isPlaying());
        // Tapping the YouTube button pauses a playing MP3 and resets its label before it starts
        // the player activity.
        article.get().findViewById(R.id.play_yt).performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play MP3", play.getText().toString());
        Intent open = assertStarted(OpenYouTubePlayerActivity.class, article.get());
        // The intent's data is the ytv scheme followed by the article's video id.
        assertEquals("ytv://p0rtOpen1", open.getDataString());
    }

    @Test
    public void contentLinksLeaveTheApp() throws Exception {
        Activity article = openArticle(openMain().get(), 2).get();
        WebView content = article.findViewById(R.id.webView);
        WebViewClient client = shadowOf(content).getWebViewClient();

        // Returning true means the WebView does not load the link itself. For mailto the app
        // starts a chooser that wraps a SENDTO intent for the address.
        assertTrue(client.shouldOverrideUrlLoading(content, "mailto:desk@localhost"));
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("desk@localhost", mail.getData().getSchemeSpecificPart());

        // A .mp4 link opens a VIEW intent typed video/mp4, and any other link opens a VIEW intent
        // on its URL.
        client.shouldOverrideUrlLoading(content, SERVER + "interview.mp4");
        Intent video = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());

        client.shouldOverrideUrlLoading(content, SERVER + "port.html");
        Intent page = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(SERVER + "port.html", page.getDataString());

        // With checkActivities on, startActivity throws when nothing resolves the intent, so the
        // app shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(content, "mailto:desk@localhost");
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() throws Exception {
        RSSActivity main = (RSSActivity) openMain().get();
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); // Play services' notice
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        layout.openDrawer(drawer(main), false);
        main.onBackPressed();
        idleUntil(() -> {
            layout.computeScroll(); // a frame of the closing slide, which the host draws
            return !layout.isDrawerOpen(drawer(main));
        });
        // The latest dialog is still the one shown at start, so the first back press only closed
        // the drawer and raised no exit prompt.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getTitle());
        // The negative button dismisses the prompt and keeps the screen, while the positive button
        // at the next prompt finishes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void adsLoadOnlyWherePlayServicesArePresent() throws Exception {
        Activity main = openMain().get();
        // While no package of that name is installed, the ad view stays empty on both the main and
        // the article screen.
        assertEquals("", ad(main));
        assertEquals("", ad(openArticle(main, 0).get()));

        // Installing a package with that name through the shadow package manager is enough for
        // both screens to show "Ad".
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        main = openMain().get();
        assertEquals("Ad", ad(main));
        assertEquals("Ad", ad(openArticle(main, 0).get()));
    }

    /** Follows the splash to the main screen and waits for its first feed. */
    private ActivityController<? extends Activity> openMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<? extends Activity> main = follow(splash);
        listed(main.get());
        return main;
    }

    /** Opens the article in the given row of the main screen's list by tapping its title. */
    private ActivityController<? extends Activity> openArticle(Activity main, int position) throws Exception {
        row(listed(main), position).findViewById(R.id.description).performClick();
        return follow(main);
    }

    private static Intent assertStarted(Class<? extends Activity> type, Activity from) {
        // This takes the intent off the queue, so a later call sees the one started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String title(Activity activity) {
        // String.valueOf turns a null title into "null", so comparisons never throw.
        return String.valueOf(((android.support.v7.app.ActionBarActivity) activity).getSupportActionBar().getTitle());
    }

    private static String ad(Activity activity) {
        return ((TextView) activity.findViewById(R.id.adView)).getText().toString();
    }

    private static ExpandableListView drawer(Activity main) {
        return main.findViewById(R.id.drawer_list);
    }

    private static View row(ListView list, int position) {
        // This asks the adapter for a new view instead of the laid-out child, so it works before
        // layout and for rows that are off screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the drawer row at the given position, counting open groups' feeds. */
    private static void click(ExpandableListView drawer, int position) {
        // The flat adapter's positions count the children of expanded groups. The position is
        // passed as both the position and the id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }
}
