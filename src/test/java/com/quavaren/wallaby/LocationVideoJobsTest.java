/*
 * Drives the location directory and the video features through AppDriver, which serves the sample
 * data and runs the app's screens. Each test gets its own driver from start() and must release it
 * in stop(). The directory tests also share the requests list, which FeedJobsTest.watch fills with
 * each request the app makes for the locations feed. That lets a test check which point a search
 * was centred on and that it ran once. The video tests build VideoActivity from the intent the
 * feed screen started, then fire the device callbacks themselves to reach playback.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.FeedJobsTest.open;
import static com.quavaren.wallaby.FeedJobsTest.shown;
import static com.quavaren.wallaby.FeedJobsTest.started;
import static com.quavaren.wallaby.FeedJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;
import com.quavaren.stubs.MapHost;
import com.quavaren.wallaby.data.LocationItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The location directory and the video feeds, from the menu on the sample data. */
@RunWith(AppTestRunner.class)
public class LocationVideoJobsTest {
    private AppDriver app;
    /**
     * Filled by FeedJobsTest.watch; a copy-on-write list can be appended to while the test reads
     * or compares it, without locking.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        // The static instance collection is cleared so an instance made by an earlier test is not
        // reused by this one.
        FavoriteManager.__instances.clear();
        app = AppDriver.serve(null);
    }

    @After
    public void stop() {
        app.stop();
    }

    /** The directory opened with location allowed, its map made by Play services' stand-in. */
    private LocationDirectoryFragment directory() {
        // Both location permissions are granted before the screen opens, so the directory starts
        // with location access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The watch is registered before opening, so the very first feed request is recorded and
        // the exact-list checks below hold.
        FeedJobsTest.watch(app, "/feeds/locations.xml", requests);
        open(app, "Locations", "Find a store");
        return (LocationDirectoryFragment) shown(app);
    }

    @Test
    public void directoryListsLocationsNearestFirstAndOpensTheirDetails() throws Exception {
        LocationDirectoryFragment directory = directory();
        MapHost map = app.readyMaps();
        // the device's location fix: the directory searches around it
        app.location(41.8781, -87.6298);
        // The feed loads asynchronously, so waitFor polls for up to 5000 ms until all three
        // locations have markers.
        assertTrue(app.waitFor(() -> map.markers.size() == 3, 5000));
        // Exactly one request, carrying the fix's coordinates, shows that the search centred on
        // the device and did not repeat.
        assertEquals(List.of("/feeds/locations.xml?lat=41.8781&lng=-87.6298"), requests);
        assertEquals("Loop Store", map.markers.get(0).getTitle());
        // Switching to the list view; the 300 ms idle lets the rows lay out before their texts are
        // read.
        directory._toggleButton.performClick();
        app.idle(300);
        String list = app.texts().toString();
        // The order puts Loop Store at 0.3 mi before Lakeview Store at 4.3 mi, nearest first; the
        // message argument prints every text on failure.
        assertTrue(list, list.contains("Loop Store, 100 W Madison St, Chicago, 312-555-0102, 0.3 mi, Lakeview Store, 3200 N Broadway, Chicago, 312-555-0101, 4.3 mi"));

        tap(app, "Loop Store");
        assertTrue(app.texts().containsAll(List.of("100 W Madison St, Chicago", "Downtown", "0.3 miles away")));
        tap(app, "312-555-0102");
        assertEquals("tel:312-555-0102", started(app).getDataString());
        app.main.get().findViewById(R.id.directions_button).performClick();
        // The destination is the name and address joined by ", " and percent-encoded: "Loop Store,
        // 100 W Madison" becomes "Loop%20Store%2C%20100%20W%20Madison".
        assertEquals("http://maps.google.com/?daddr=Loop%20Store%2C%20100%20W%20Madison%20St%2C%20Chicago", started(app).getDataString());
        app.main.get().findViewById(R.id.link_button).performClick();
        assertEquals("http://www.example.org/loop", started(app).getDataString());
    }

    @Test
    public void addressSearchGeocodesAndFramesTheNearestLocation() throws Exception {
        LocationDirectoryFragment directory = directory();
        MapHost map = app.readyMaps();
        directory._searchField.setText("Skokie, IL");
        // Setting the text and then sending IME_ACTION_SEARCH acts as pressing the keyboard's
        // search key.
        directory._searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(app.waitFor(() -> map.markers.size() == 3, 5000));
        assertEquals("Skokie, IL", directory._searchField.getText().toString());
        // No device fix was given in this test, so the single request carries the point found for
        // the typed address.
        assertEquals(List.of("/feeds/locations.xml?lat=42.0324&lng=-87.7416"), requests);
        // Index 0 of the filtered list is the location nearest the searched point.
        LocationItem nearest = (LocationItem) directory._filteredLocations.get(0);
        assertEquals("Evanston Store", nearest.getName());
        // the nearest store is off screen: the map frames it with the searched place in the middle
        LatLngBounds bounds = (LatLngBounds) map.lastUpdate[1];
        // The bounds hold the store and are centred within 1e-3 degrees on the searched point, so
        // the searched place sits mid-screen.
        assertTrue(bounds.contains(nearest.getLocation()));
        assertEquals(42.0324, bounds.getCenter().latitude, 1e-3);
        assertEquals(-87.7416, bounds.getCenter().longitude, 1e-3);

        directory._searchField.setText("Atlantis");
        directory._searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no match leaves the directory showing its empty-result message.
        assertTrue(app.waitFor(() -> app.texts().contains("No locations match your search."), 5000));
    }

    @Test
    public void videoFeedPlaysItsVideosOneAfterAnotherInTheVideoActivity() {
        open(app, "Videos", "Studio session");
        tap(app, "Studio session");
        Intent intent = started(app);
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // the device plays the served clips, a minute each, and makes the video surface
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup() runs the activity through create, start and resume with the feed's intent.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video.binding.videoSurface).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so each registered callback is told
        // surfaceCreated, letting playback that waits for a surface begin.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        app.idle(100);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feeds/clip.mp4"), shadowOf(video._mediaPlayer).getDataSource());
        assertTrue(video._mediaPlayer.isPlaying());

        video.binding.videoAutoPlay.performClick();
        // With auto play on, advancing 60000 ms reaches the end of the first one-minute clip, so
        // the next video's title and source replace it.
        app.advanceClock(60000);
        assertEquals("Backstage tour", video.binding.videoTitle.getText().toString());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/feeds/tour.mp4"), shadowOf(video._mediaPlayer).getDataSource());
    }

    @Test
    public void youTubeFeedPlaysItsVideosInTheYouTubePlayer() throws Exception {
        open(app, "YouTube", "Interview");
        tap(app, "Live in the lobby");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started(app)).setup().get();
        WebView player = video.binding.videoYTPlayer;
        // The page loaded into the WebView must embed the tapped video's id.
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("videoId:'abc123XYZ_0'"));
        // the player page reports that it plays
        Object page = shadowOf(player).getJavascriptInterface("YTPlayer");
        // getMethod finds only public methods; setAccessible is still needed when the interface
        // object's class itself is not public.
        Method stateChange = page.getClass().getMethod("onStateChange", int.class);
        stateChange.setAccessible(true);
        stateChange.invoke(page, 1);
        app.idle(100);
        // The play button's selected state reflects the reported playing state.
        assertTrue(video.binding.videoPlayButton.isSelected());
    }
}
