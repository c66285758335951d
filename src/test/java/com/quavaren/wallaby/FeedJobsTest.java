/*
 * Drives the feed features (RSS lists and stories, image and HTML panel carousels, a sports
 * ticker, and the on-air schedule) through the UI against AppDriver's local server and its sample
 * data. The static helpers are package-visible and take the driver as an argument. open() launches
 * on first use and waits for a text, tap() clicks the way a user does, and started() reads the
 * activity intent the app fired. Before each test the static caches are cleared and the default
 * data is served. Tests that need other data stop that app and serve a modified copy. requests
 * collects the URIs hit on watched paths.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;
import com.quavaren.stubs.LocalServer;
import com.quavaren.wallaby.feature.RssFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** The feed jobs opened from the menu on the sample data: RSS, panels, ticker, schedule (see also LocationVideoJobsTest). */
@RunWith(AppTestRunner.class)
public class FeedJobsTest {
    private AppDriver app;
    /**
     * Written by the server's request handler while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        // the app's static caches outlive a test in Robolectric's class loader
        RssFeed.__cache.evictAll();
        // Cache ages are keyed by feature id; 200 is the News feature, as the child feature's
        // parent_id in a later test shows.
        RssFeed.__cacheAge.clear();
        FavoriteManager.__instances.clear();
        app = AppDriver.serve(null);
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Serves the file as before and notes each request for it. */
    static void watch(AppDriver app, String path, List<String> requests) {
        // Replaces the default route for this path with one that logs the full URI, query
        // included, and then serves the same file.
        app.server.route(path, ex -> {
            requests.add(ex.getRequestURI().toString());
            app.server.serveFile(ex, path);
        });
    }

    static Fragment shown(AppDriver app) {
        return app.main.get().getSupportFragmentManager().findFragmentById(R.id.main_fullscreen_content);
    }

    static void open(AppDriver app, String menuItem, String awaited) {
        // Launches lazily, so a test can route or replace data before the first open.
        if (app.main == null) app.launch();
        app.openFromMenu(menuItem);
        // A null awaited text skips the wait; otherwise the text doubles as the failure message.
        assertTrue(awaited, awaited == null || app.waitFor(() -> app.texts().contains(awaited), 5000));
    }

    /** Taps the view showing the text (or the clickable view around it), as the user does. */
    static void tap(AppDriver app, String text) {
        View view = withText(app.main.get().getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        app.idle(300);
    }

    static View withText(View view, String text) {
        // Hidden subtrees are skipped, so a view with the same text on a page that is not shown is
        // never chosen.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches the whole text exactly, not a part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static Intent started(AppDriver app) {
        // Robolectric hands out each started intent once, so a second call returns the next one.
        return shadowOf(app.main.get()).getNextStartedActivity();
    }

    @Test
    public void rssFeedListsItemsWithConfiguredDatesAndPagesThroughTheStories() {
        open(app, "News", "Summer concert lineup");
        assertTrue(app.texts().containsAll(List.of("Bridge reopens downtown", "Jun 4", "Summer concert lineup", "Jun 3")));

        tap(app, "Bridge reopens downtown");
        RssFeedContainerFragment pages = (RssFeedContainerFragment) shown(app);
        View story = pages.getChildFragmentManager().getFragments().get(0).requireView();
        // The story body goes into the WebView as data with a base URL, not as a loaded page.
        assertTrue(shadowOf((WebView) story.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("The river bridge is open again."));
        TextView next = story.findViewById(R.id.text_next_title);
        assertEquals("Summer concert lineup", next.getText().toString());
        next.performClick();
        // The "next" title pages the story pager from item 0 to item 1.
        assertEquals(1, pages._viewPager.getCurrentItem());
    }

    @Test
    public void rssShareFavoritesAndTheThreeMinuteCache() {
        watch(app, "/feeds/news.xml", requests);
        open(app, "News", "Summer concert lineup");
        // Adapter position 1 is the second story, "Summer concert lineup", as the share text
        // confirms.
        View row = ((RssFeedFragment) shown(app)).binding.list.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.feed_share).performClick();
        // The started intent is a chooser; the actual share intent sits in its EXTRA_INTENT.
        Intent share = started(app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Summer concert lineup"));
        row.findViewById(R.id.feed_favorite).performClick();
        tap(app, "Favorites");
        assertTrue(app.texts().contains("Summer concert lineup"));
        // The Favorites view filters to favorited stories, so the untouched one is gone.
        assertFalse(app.texts().contains("Bridge reopens downtown"));

        // reopened within three minutes: from memory; later: from the server again
        open(app, "News", "Bridge reopens downtown");
        assertEquals(1, requests.size());
        // Dates the cache 180001 ms back, one millisecond past three minutes, so the next open
        // counts as stale and fetches again.
        RssFeed.__cacheAge.put(200, System.currentTimeMillis() - 3 * 60 * 1000 - 1);
        open(app, "News", "Bridge reopens downtown");
        assertEquals(2, requests.size());
    }

    @Test
    public void rssFeedOutOfReachShowsTheItemsLoadedBefore() {
        open(app, "News", "Summer concert lineup");
        app.server.stop();
        // Age 0 makes the cache stale, forcing a fetch that fails against the stopped server; the
        // open still has to find the earlier items.
        RssFeed.__cacheAge.put(200, 0L);
        open(app, "News", "Summer concert lineup");
    }

    @Test
    public void rssStoryTappedAfterAnInsertedChildRowOpensThatStory() throws Exception {
        // The default app is stopped so a modified data set can be served instead.
        app.stop();
        // a third story, and a child feature of News repeated once before the second story
        app = AppDriver.serve(AppDriver.dataWith("feeds/news.xml", Files.readString(LocalServer.SAMPLE_DATA.resolve("feeds/news.xml"))
                        .replace("</channel>", "<item><guid>n3</guid><title>Park cleanup day</title></item></channel>"),
                "config/30-news-child.json", "{\"features\": [{\"feature_id\": 209, \"name\": \"News Tip Line\", \"feature_type\": 15, "
                        + "\"display_type\": 9, \"display_order\": 1, \"detail_display_type\": 1, \"parent_id\": 200, "
                        + "\"settings\": {\"number\": \"5550102\", \"show_before\": 1, \"show_once\": true}}]}"));
        // Waiting for the third story proves the modified feed was loaded.
        open(app, "News", "Park cleanup day");
        tap(app, "Summer concert lineup");
        // the second story opens, not the third
        assertEquals(1, ((RssFeedContainerFragment) shown(app))._viewPager.getCurrentItem());
    }

    @Test
    public void malformedRssFeedShowsTheEmptyList() {
        // A 200 reply whose XML is cut off mid-item, so it cannot be parsed.
        app.server.route("/feeds/news.xml", ex -> LocalServer.send(ex, 200, "text/xml",
                "<rss><channel><item><title>Cut off".getBytes(StandardCharsets.UTF_8)));
        open(app, "News", "No items to display");
    }

    @Test
    public void panelCarouselSwitchesPanelsAndFollowsTheirLinks() {
        watch(app, "/feeds/panel.png", requests);
        open(app, "Promotions", null);
        ViewPager pager = ((XmlFeedFragment) shown(app)).requireView().findViewById(R.id.pager);
        // Needs both panels in the adapter and at least one request for the panel image.
        assertTrue(app.waitFor(() -> pager.getAdapter().getCount() == 2 && !requests.isEmpty(), 5000));
        assertTrue(pager.getChildAt(0) instanceof NetworkImageView);
        // Each 5 s of clock moves the carousel on one panel: to 1 here, and back round to 0 below.
        app.advanceClock(5000);
        assertEquals(1, pager.getCurrentItem());
        // a redirect panel hands its link to the app it names: here this app's link to another feature
        pager.getChildAt(1).performClick();
        Intent redirect = started(app);
        assertEquals("jav4-intown://200", redirect.getDataString());
        // The app's own link scheme resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), app.main.get().getPackageManager().resolveActivity(redirect, 0).activityInfo.name);

        app.advanceClock(5000);
        assertEquals(0, pager.getCurrentItem());
        // The first panel's link opens inside the app as a WebLinkFragment.
        pager.getChildAt(0).performClick();
        app.idle(300);
        // the sign-in tags its domain's pages with a signed-out listener's free plays left
        assertEquals("http://127.0.0.1:8765/web/index.html?app_user_type=c", shadowOf(((WebLinkFragment) shown(app)).binding.webLinkWebView).getLastLoadedUrl());
        // Android hands the redirect to the running MainActivity, which opens the feature the link names
        app.main.newIntent(redirect);
        // The feature named by the redirect link is News, so its story titles appear.
        assertTrue(app.waitFor(() -> app.texts().contains("Bridge reopens downtown"), 5000));
    }

    @Test
    public void panelsConfiguredWithLinksOnlyStillFollowThem() throws Exception {
        app.stop();
        // a panel feed whose settings have a link and no content
        app = AppDriver.serve(AppDriver.dataWith("config/30-link-panels.json", "{\"features\": [{\"feature_id\": 210, \"name\": \"Partner Links\", "
                + "\"feature_type\": 6, \"display_type\": 2, \"display_order\": 210, \"detail_display_type\": 1, \"settings\": {\"feed\": "
                + "\"http://127.0.0.1:8765/feeds/panels.xml\", \"item_name\": \"panel\", \"link\": {\"node_name\": \"link\"}}}]}"));
        open(app, "Partner Links", null);
        ViewPager pager = ((XmlFeedFragment) shown(app)).requireView().findViewById(R.id.pager);
        // Both panels are built even though their settings give only a link node and no content.
        assertTrue(app.waitFor(() -> pager.getAdapter().getCount() == 2, 5000));
        pager.getChildAt(0).performClick();
        app.idle(300);
        assertEquals("http://127.0.0.1:8765/web/index.html?app_user_type=c", shadowOf(((WebLinkFragment) shown(app)).binding.webLinkWebView).getLastLoadedUrl());
    }

    @Test
    public void htmlPanelsShowTheirStyledMarkup() {
        open(app, "Station Notes", null);
        ViewPager pager = ((XmlFeedFragment) shown(app)).requireView().findViewById(R.id.pager);
        assertTrue(app.waitFor(() -> pager.getChildCount() == 2, 5000));
        // HTML panels are WebViews loaded with data; the page must wrap the markup in its style
        // attributes.
        String page = shadowOf((WebView) pager.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("color:#1E3A5F;font-size:12px;margin:0px;\"><p>Win <b>tickets</b> all week</p>"));
    }

    @Test
    public void tickerMarksTheWinnerShowsPregameAndReloadsAfterTheLastGame() {
        watch(app, "/feeds/scores.xml", requests);
        open(app, "Scores", "Football");
        SportsTickerFragment ticker = (SportsTickerFragment) shown(app);
        Spanned score = (Spanned) ticker._text.getText();
        assertEquals("GB 24 CHI 17 Final", score.toString());
        List<String> winner = new ArrayList<>();
        // Every coloured span uses the same red and covers only the winning team with its score,
        // and "Final".
        for (ForegroundColorSpan span : score.getSpans(0, score.length(), ForegroundColorSpan.class)) {
            assertEquals(0xFFC62828, span.getForegroundColor());
            winner.add(score.subSequence(score.getSpanStart(span), score.getSpanEnd(span)).toString());
        }
        assertEquals(List.of("GB 24", "Final"), winner);

        // each game scrolls by once; after the last the feed is asked for again
        app.advanceClock(60000);
        // After one 60 s step the second game, an NBA one with its start time, is showing.
        assertEquals("NBA", ticker._title.getText().toString());
        assertEquals("NY at CHI, 7:30 PM Jun 3", ticker._text.getText().toString());
        app.advanceClock(60000);
        assertTrue(app.waitFor(() -> requests.size() == 2, 5000));
        // The reload repeats the feed path with a numeric query of one to four digits.
        assertTrue(requests.toString(), requests.get(1).matches("/feeds/scores.xml\\?\\d{1,4}"));
    }

    @Test
    public void scheduleShowsTheShowOnAirAtTheDevicesTime() {
        // The default zone is JVM-wide, so it is saved here and restored in finally; otherwise
        // later tests would inherit it.
        TimeZone zone = TimeZone.getDefault();
        // the device's clock reads noon: its time zone is the offset from UTC that makes it so
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - utcMinutes) * 60000, "noon"));
        try {
            open(app, "On Air Now", "Midday Music");
            // At noon the 10 AM–3 PM slot is on air, with its host shown.
            assertTrue(app.texts().containsAll(List.of("Carla", "10:00 AM – 3:00 PM")));
            open(app, "Schedule", "Evening Countdown");
            assertTrue(app.texts().contains("3:00 PM – 12:00 AM"));
            // The schedule lists four shows in all.
            assertEquals(4, ((TimeFeedListFragment) shown(app)).getListAdapter().getCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
