/*
 * Exercises the app's ads end to end: banner fragments, splash ads at launch, audio prerolls
 * before a stream and a cue-point ad from the media service. The PlayCommands shadow replaces
 * TransportControls.playFromUri, so every URI the app asks its media service to play is recorded
 * in order; the tests tell an ad from a stream by comparing against AD and STREAM. Because that
 * list is static it is cleared in stop() after each test. watchAds wraps the local server's /ads/
 * route to log requests, and the player tests sign up first, open the Ad Radio page and pick
 * streams by their index in the player's list.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaController;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.media.DfpAd;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(shadows = AdJobsTest.PlayCommands.class)
public class AdJobsTest {
    /**
     * The stream's id is appended to this prefix, as with 73 for the pelrorio stream.
     */
    private static final String STREAM = "http://127.0.0.1:8765/streams/live?station=ads&s=";
    /**
     * A play command with this URI means a preroll audio ad started.
     */
    private static final String AD = "http://127.0.0.1:8765/streams/tone.mp3";
    private AppDriver app;

    /** The play commands the app hands to its media service (its session's transport controls), in order. */
    @Implements(MediaController.TransportControls.class)
    public static class PlayCommands {
        /**
         * Static so the shadow instances can reach it; it outlives each driver and must be cleared
         * in stop().
         */
        static final List<String> uris = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            uris.add(uri.toString());
        }
    }

    @After
    public void stop() {
        PlayCommands.uris.clear();
        if (app != null) app.stop();
    }

    @Test
    public void googleBannerShowsTheCreativeServedForItsUnitAndTargetsAndRefreshes() throws Exception {
        app = AppDriver.serve(null);
        List<String> asked = watchAds();
        MainActivity main = app.launch();
        // The banner list is already parsed at launch, so the OpenX item must be absent from the
        // menu.
        assertFalse("OpenX banners are dropped at parse", app.menuItems().contains("OPENX AD"));
        app.openFromMenu("Sponsor");
        AdManagerAdView ad = find(main.getSupportFragmentManager(), BannerAdFragment.class)._googleAdView;
        // The banner's height is 100 dp, converted to pixels with the display density.
        assertEquals((int) (100 * main.getResources().getDisplayMetrics().density), ad.getLayoutParams().height);
        assertTrue(app.waitFor(() -> ad.getChildCount() > 0, 5000));
        // the banner spans its page
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, ((View) ad.getParent()).getWidth());
        assertEquals(((View) ad.getParent()).getWidth(), ad.getWidth());
        // The served creative's bitmap must be drawn at its 320-pixel width.
        assertEquals(320, ((BitmapDrawable) ((ImageView) ad.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        Uri request = Uri.parse(asked.get(0));
        assertEquals("/ads/6499/example/sponsor.png", request.getPath());
        assertEquals("sponsor", request.getQueryParameter("section"));
        // The ord parameter is a value from 1 to 1000, checked only for its range.
        int ord = Integer.parseInt(request.getQueryParameter("ord"));
        assertTrue(ord >= 1 && ord <= 1000);
        int requests = asked.size();
        // Advancing the main looper 30 s lets the refresh timer fire, which must bring a further
        // ad request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue("a new request after refresh_rate seconds", app.waitFor(() -> asked.size() > requests, 5000));
    }

    @Test
    public void live247BannerLoadsTheServedHtml() throws Exception {
        app = AppDriver.serve(null);
        MainActivity main = app.launch();
        app.openFromMenu("Local Deals");
        WebView web = find(main.getSupportFragmentManager(), BannerAdFragment.class)._webView;
        // The served HTML arrives through loadDataWithBaseURL, so the check waits for that call
        // before reading its data.
        assertTrue(app.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Main Street Diner"));
    }

    @Test
    public void appOpenSplashAdHoldsTheStartUntilTheUserClosesItAndAUnitWithNoAdStartsAtOnce() throws Exception {
        // A copy of the data that launchWithSplash rewrites, so each launch reads the new splash
        // settings.
        Path data = AppDriver.dataWith();
        app = AppDriver.serve(data);
        MainActivity main = launchWithSplash(data, "app_open", "/6499/example/splash");
        Dialog ad = closeSplashAd(main);
        assertTrue(app.waitFor(() -> main._started && !main._splashAdManager.active, 5000));
        MainActivity again = launchWithSplash(data, "app_open", "/6499/example/launch");
        assertTrue(app.waitFor(() -> again._started && !again._splashAdManager.active, 5000));
        // The second unit has no ad, so no new dialog appears and the latest dialog is still the
        // closed splash.
        assertSame("no ad shown", ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void interstitialAndImageSplashAdsHoldTheStartUntilTheyEnd() throws Exception {
        Path data = AppDriver.dataWith();
        app = AppDriver.serve(data);
        MainActivity main = launchWithSplash(data, "interstitial", "/6499/example/splash");
        closeSplashAd(main);
        assertTrue(app.waitFor(() -> main._started && !main._splashAdManager.active, 5000));
        // The image splash has no ad unit and is shown as the "splash" fragment until its duration
        // of 30 s runs out, which the idleFor below simulates.
        MainActivity image = launchWithSplash(data, "image", null);
        assertNotNull(image.getSupportFragmentManager().findFragmentByTag("splash"));
        assertFalse(image._started);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(app.waitFor(() -> image._started && !image._splashAdManager.active, 5000));
    }

    @Test
    public void pelrorioPrerollPlaysItsAdBeforeTheStreamAndPrerollsWithNoAdGoStraightToIt() throws Exception {
        AudioPlayerFragment player = openPlayer();
        List<String> asked = watchAds();
        pick(player, 2); // pelrorio: the zone's audio ad, then the stream
        player._playButton.performClick();
        // The ad is fetched from the zone's path in the ad route before any play command is sent.
        assertTrue(app.waitFor(() -> asked.contains("/ads/pelrorio/1001-2002.mp3"), 5000));
        long adStart = System.currentTimeMillis();
        assertTrue("the stream waits for the ad", PlayCommands.uris.isEmpty());
        assertTrue(app.waitFor(() -> PlayCommands.uris.size() == 1, 10000));
        // Trace: the ad lasts 3 s, so the stream's command comes more than 2500 ms after the ad
        // was requested.
        assertTrue("the ad plays to its end (3 s)", System.currentTimeMillis() - adStart > 2500);
        assertEquals(STREAM + "73", PlayCommands.uris.get(0));
        pick(player, 3); // Triton: no interstitial for the station, as video nor as audio
        assertTrue(app.waitFor(() -> PlayCommands.uris.size() == 2, 5000));
        assertTrue(PlayCommands.uris.get(1), PlayCommands.uris.get(1).startsWith("x-triton:/Example/ADRADIO/ADRADIOAAC"));
        pick(player, 6); // VAST: an empty reply
        assertTrue(app.waitFor(() -> PlayCommands.uris.size() == 3, 5000));
        assertEquals(STREAM + "77", PlayCommands.uris.get(2));
    }

    @Test
    public void vastPrerollPlaysItsAdWithItsCompanionAndAnImageFeedShowsOverTheStream() throws Exception {
        AudioPlayerFragment player = openPlayer();
        pick(player, 0);
        player._playButton.performClick();
        assertTrue(app.waitFor(() -> PlayCommands.uris.size() == 1, 5000));
        assertEquals(AD, PlayCommands.uris.get(0));
        // While the ad plays the player is in preroll and shows its companion fragment.
        assertTrue(player._isInPreroll);
        assertNotNull(player.getChildFragmentManager().findFragmentByTag("preroll"));
        pick(player, 1); // XML feed: an image and no audio
        assertTrue(app.waitFor(() -> PlayCommands.uris.size() == 2, 5000));
        assertEquals(STREAM + "72", PlayCommands.uris.get(1));
        // The XML feed's image is passed to the preroll dialog as its link argument while the
        // stream plays.
        assertEquals("http://127.0.0.1:8765/ads/splash.png", player._prerollDialogFragment.getArguments().getString("com.quavaren.wallaby.LINK"));
    }

    @Test
    public void wifiOnlyPrerollIsSkippedOnMobileData() throws Exception {
        AudioPlayerFragment player = openPlayer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stream 4's preroll is for Wi-Fi only, so on mobile data its first play sends only the
        // stream.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        pick(player, 4);
        player._playButton.performClick();
        app.idle(300);
        assertEquals(List.of(STREAM + "74"), PlayCommands.uris);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Back on Wi-Fi, picking the same stream again plays the ad first.
        pick(player, 4);
        assertTrue(app.waitFor(() -> PlayCommands.uris.size() == 2, 5000));
        assertEquals(AD, PlayCommands.uris.get(1));
    }

    @Test
    public void prerollWithLimitMinusOnePlaysOnlyOnce() throws Exception {
        AudioPlayerFragment player = openPlayer();
        pick(player, 5);
        player._playButton.performClick();
        assertTrue(app.waitFor(() -> PlayCommands.uris.size() == 1, 5000));
        assertEquals(AD, PlayCommands.uris.get(0));
        pick(player, 5);
        // With limit -1 the preroll has already had its one play, so the second pick plays the
        // stream at once without waiting.
        assertEquals(STREAM + "76", PlayCommands.uris.get(1));
    }

    @Test
    public void dfpAdReadsSlotSizeAndCartFromTheTritonCuePointPage() throws Exception {
        app = AppDriver.serve(null);
        Context context = RuntimeEnvironment.getApplication();
        MediaService service = app.service(MediaService.class);
        // Starts the station's stream with id 75 through the media service, then feeds it an ad
        // cue point.
        new MediaServiceController.PlayCommandBuilder("Example", "ADRADIO", "ADRADIOAAC", "Ad Radio").id(75).execute(context);
        app.idle(100);
        Bundle cuePoint = new Bundle();
        cuePoint.putString("cue_type", "ad");
        // The cue point's page is served HTML from which the ad unit, size and cart are read.
        cuePoint.putString("custom_scast_1", "http://127.0.0.1:8765/ads/dfp.html");
        service.onCuePointReceived(service._tritonPlayer, cuePoint);
        // A controller on the service's session reads the ad the service publishes once the page
        // has been parsed.
        MediaServiceController controller = new MediaServiceController(context, service._mediaSession.getSessionToken());
        assertTrue(app.waitFor(() -> controller.getDfpAd() != null, 5000));
        DfpAd ad = controller.getDfpAd();
        assertEquals("/6499/example/radio-cue", ad.getAdUnit());
        assertEquals("300, 250", ad.getSize());
        assertEquals("40217", ad.getCart());
        assertEquals("Ad Radio", ad.getStreamName());
    }

    /** Notes each request that reaches the ad servers (the local server's /ads) and serves its file as before. */
    private List<String> watchAds() {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Each /ads/ request is logged, then served by raw path exactly as before.
        app.server.route("/ads/", ex -> {
            asked.add(ex.getRequestURI().toString());
            app.server.serveFile(ex, ex.getRequestURI().getRawPath());
        });
        return asked;
    }

    /** Opens the app from its launcher with that splash ad in the served config. */
    private MainActivity launchWithSplash(Path data, String type, String adUnit) throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(data.resolve("config.json"))).getAsJsonObject();
        // A null adUnit is written into the JSON as the text "null".
        config.getAsJsonObject("settings").add("splash_ad", JsonParser.parseString("{\"type\": \"" + type + "\", \"ad_unit\": \""
                + adUnit + "\", \"link\": \"http://127.0.0.1:8765/ads/splash.png\", \"duration\": 30}"));
        Files.writeString(data.resolve("config.json"), config.toString());
        return app.launch();
    }

    /** The full-screen ad shows over the app, which waits for it; the user closes it (back). */
    private Dialog closeSplashAd(MainActivity main) {
        // Waits until a dialog is both present and showing, since the ad loads after launch.
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertFalse(main._started);
        Dialog ad = ShadowDialog.getLatestDialog();
        // Back closes the ad, which lets the held start go on.
        ad.onBackPressed();
        return ad;
    }

    private AudioPlayerFragment openPlayer() throws Exception {
        app = AppDriver.serve(null);
        MainActivity main = app.launch();
        // more plays than the sample's free ones: the listener signs up first
        app.signUp("ads@example.com");
        app.openFromMenu("Ad Radio");
        return find(main.getSupportFragmentManager(), AudioPlayerFragment.class);
    }

    /** Picks the stream from the player's stream list: the first pick only selects it, a later one plays it. */
    private void pick(AudioPlayerFragment player, int stream) {
        player._selectStreamButton.performClick();
        app.idle(100);
        ListDialogFragment list = (ListDialogFragment) player.getChildFragmentManager().findFragmentByTag("list");
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, stream, stream);
        app.idle(300);
    }

    /**
     * Searches depth-first through each fragment's child manager and returns the first match, or
     * null when none is found.
     */
    static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }
}
