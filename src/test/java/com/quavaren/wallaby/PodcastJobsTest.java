/*
 * Drives the podcast feature: the full-screen and in-list players, the sign-in play limit,
 * downloads with offline playback, and the media browser that Android Auto uses. launch edits the
 * sample config as text, then rewrites its arrays so exactly one type-16 api and one
 * feature_type-25 feature are present. That body replaces the served /config/ before the app
 * starts. Each play first shows the limit dialog, which answerPlayLimit checks and declines.
 * Playback is then confirmed through MediaService's ExoPlayer and the URI it is playing.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.media.service.MediaService;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;
import com.quavaren.stubs.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class PodcastJobsTest {
    /**
     * The prefix of every episode URI; awaitPlaying compares it with the player's current media
     * item.
     */
    private static final String EPISODES = "http://127.0.0.1:8765/podcasts/episodes/";
    private AppDriver app;

    @Before
    public void freshProcess() {
        // process-wide, and a test's process starts anew
        DownloadManager.__instance = null;
    }

    @After
    public void stop() {
        // app is null when a test failed before launch assigned it.
        if (app != null) app.stop();
    }

    /** The sample app (its config text edited: old, new...), with a sign-in feature that allows 3 podcast plays. */
    private void launch(String... edits) throws Exception {
        app = AppDriver.serve(null);
        String text = app.server.appConfig();
        // Edits come in pairs of old then new text, and String.replace changes every occurrence.
        // An odd count throws at edits[i + 1]. Because the replacement happens before parsing,
        // each edit must leave valid JSON.
        for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
        JsonObject config = JsonParser.parseString(text).getAsJsonObject();
        // removeIf on asList() changes the JsonArray itself, so any existing type-16 api is
        // dropped before the one below is added.
        config.getAsJsonArray("apis").asList().removeIf(api -> api.getAsJsonObject().get("type").getAsInt() == 16);
        // Likewise, any existing feature_type-25 feature is removed, so the one added below is the
        // only one.
        config.getAsJsonArray("features").asList().removeIf(f -> f.getAsJsonObject().get("feature_type").getAsInt() == 25);
        config.getAsJsonArray("apis").add(JsonParser.parseString("""
                {"type": 16, "settings": {"api_key": "key", "account_id": "intown", "show_on_launch": false}}"""));
        config.getAsJsonArray("features").add(JsonParser.parseString("""
                {"feature_id": 499, "name": "Sign In", "feature_type": 25, "display_type": 2, "display_order": 499,
                 "detail_display_type": 1, "settings": {"limit_podcast": true, "podcast_settings": {"max_count": 3,
                 "first_text": "[LEFT] free plays left", "first_sign_up": "Sign up", "first_skip": "Skip",
                 "middle_text": "[LEFT] free plays left", "middle_sign_up": "Sign up", "middle_skip": "Skip",
                 "last_text": "No free plays left", "last_sign_up": "Sign up", "last_no": "No"}}}"""));
        byte[] body = config.toString().getBytes(StandardCharsets.UTF_8);
        // The body is built once and served for every /config/ request, replacing the sample's own
        // config.
        app.server.route("/config/", ex -> LocalServer.send(ex, 200, "application/json", body));
        // Launching after the route is set means the app's first config fetch already sees the
        // edits.
        app.launch();
    }

    private void openPodcasts(String... edits) throws Exception {
        launch(edits);
        app.openFromMenu("Podcasts");
        // Polls for up to 10 s until the feed's first title is shown.
        assertTrue(app.waitFor(() -> app.texts().contains("Harbour stories"), 10000));
    }

    private void answerPlayLimit(AudioFeedPlayerFragment player, String message) {
        assertTrue(app.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("alert") != null, 5000));
        // The dialog is found by the "alert" tag in the player fragment's child manager.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) player.getChildFragmentManager().findFragmentByTag("alert")).getDialog();
        // The message is read from the dialog's own window, which is separate from the activity's
        // views.
        assertTrue(app.texts(dialog.getWindow().getDecorView()).contains(message));
        // The negative button declines signing up, after which the play can proceed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private ExoPlayer awaitPlaying(String url) {
        MediaService service = app.service(MediaService.class);
        // Waits up to 15 s for the service's player to exist, be playing, and have a current item
        // whose URI equals url exactly; the player is returned for further checks.
        assertTrue(app.waitFor(() -> service._exoPlayer != null && service._exoPlayer.isPlaying()
                && url.equals(service._exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString()), 15000));
        return service._exoPlayer;
    }

    @Test
    public void anEpisodePlaysFullScreenAndSkipsByTheConfiguredSeconds() throws Exception {
        // The edit changes the player_type value so that tapping an episode starts
        // AudioFeedActivity, which the next line expects.
        openPodcasts("\"player_type\":3", "\"player_type\":1");
        app.tap("Harbour stories");
        AudioFeedActivity screen = Robolectric.buildActivity(AudioFeedActivity.class, shadowOf(app.main.get()).getNextStartedActivity()).setup().get();
        AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) screen.getSupportFragmentManager().findFragmentById(R.id.audio_feed_player_fragment);
        // With max_count 3 and no earlier plays, this play takes one and the prompt shows 2 left;
        // the second play below shows 1.
        answerPlayLimit(player, "2 free plays left");
        ExoPlayer exo = awaitPlaying(EPISODES + "ep3.mp3");
        View view = player.requireView();
        assertTrue(AppDriver.texts(view).contains("Harbour stories"));
        // forward 30 s, back 15 s, as configured
        long before = exo.getCurrentPosition();
        view.findViewById(R.id.forward).performClick();
        app.idle(100);
        long after = exo.getCurrentPosition();
        // The forward press must move at least 30000 ms; the 3000 ms slack allows for playback
        // continuing during the idle.
        assertTrue(after >= before + 30000 && after < before + 33000);
        view.findViewById(R.id.rewind).performClick();
        app.idle(100);
        // Rewind moves back 15000 ms from the forward position, within the same 3000 ms slack.
        assertTrue(Math.abs(exo.getCurrentPosition() - (after - 15000)) < 3000);
        // twice the speed
        view.findViewById(R.id.speed).performClick();
        app.idle(100);
        assertEquals(2f, exo.getPlaybackParameters().speed, 0);
        // a favourite, and a pause
        view.findViewById(R.id.favorite).performClick();
        // The favourite is kept by the FavoriteManager for 450, the podcast feature id also used
        // by the Auto tests, and covers the feed's first item.
        assertTrue(FavoriteManager.getInstance(screen, 450).isFavorite(app.fragment(AudioRssFeedFragment.class)._items.get(0)));
        view.findViewById(R.id.play).performClick();
        // The pause is awaited on both sides: the player stops and the play button loses its
        // selected state.
        assertTrue(app.waitFor(() -> !exo.isPlaying() && !view.findViewById(R.id.play).isSelected(), 5000));
        // the scroller's card of the next episode plays that
        RecyclerView cards = screen.findViewById(R.id.audio_full_scroller);
        assertEquals(3, cards.getAdapter().getItemCount());
        // Card 1 of the three is the next episode, served as ep2.mp3.
        cards.findViewHolderForAdapterPosition(1).itemView.performClick();
        answerPlayLimit(player, "1 free plays left");
        awaitPlaying(EPISODES + "ep2.mp3");
    }

    @Test
    public void theFullScreenPlayerPlaysOnWhenTheScreenTurns() throws Exception {
        // with a pre-roll ad once per player
        openPodcasts("\"player_type\":3}", "\"player_type\":1},\"pelrorio\":{\"siteID\":\"1001\",\"playerID\":\"2002\",\"limit\":-1}");
        app.tap("Harbour stories");
        // The controller is kept so the activity can be recreated below.
        ActivityController<AudioFeedActivity> screen = Robolectric.buildActivity(AudioFeedActivity.class, shadowOf(app.main.get()).getNextStartedActivity()).setup();
        answerPlayLimit((AudioFeedPlayerFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.audio_feed_player_fragment), "2 free plays left");
        ExoPlayer exo = awaitPlaying(EPISODES + "ep3.mp3");
        app.idle(1000);
        long before = exo.getCurrentPosition();
        // Recreating the activity is how a configuration change such as a screen turn is
        // simulated.
        screen.recreate();
        // the same episode shown and playing on: not asked for, counted, prerolled or started again
        assertFalse(screen.get().isFinishing());
        AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.audio_feed_player_fragment);
        assertTrue(AppDriver.texts(player.requireView()).contains("Harbour stories"));
        app.idle(5000);
        assertNull(player.getChildFragmentManager().findFragmentByTag("alert"));
        // The stored count stays at 1, so the recreated screen did not count the play again.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("RegistrationClientBasePrefs", Context.MODE_PRIVATE).getInt("podcast_plays", 0));
        // A position more than 4000 ms past the earlier one after a 5000 ms idle shows playback
        // went on rather than restarting from zero.
        assertTrue(exo.isPlaying() && exo.getCurrentPosition() > before + 4000);
    }

    @Test
    public void theInListPlayerPlaysWithinThePodcastPlayLimit() throws Exception {
        openPodcasts();
        // commit() writes synchronously, so two plays are already used when the next tap happens.
        RuntimeEnvironment.getApplication().getSharedPreferences("RegistrationClientBasePrefs", Context.MODE_PRIVATE)
                .edit().putInt("podcast_plays", 2).commit();
        app.tap("Bridge week");
        AudioFeedPlayerFragment player = app.fragment(AudioFeedPlayerFragment.class);
        // At 2 of 3 plays the prompt still uses the middle text, showing 0 left; the next prompt
        // switches to the last text.
        answerPlayLimit(player, "0 free plays left");
        ExoPlayer exo = awaitPlaying(EPISODES + "ep2.mp3");
        // the next episode is past the limit: it stays unplayed
        app.tap("First light");
        answerPlayLimit(player, "No free plays left");
        app.idle(1000);
        // After the refused tap, ep2 is still the current item.
        assertEquals(EPISODES + "ep2.mp3", exo.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** The download button of the list's row with that title. */
    private View downloadButton(String title) {
        View view = AppDriver.find(app.main.get().getWindow().getDecorView(), title);
        while (view.findViewById(R.id.feed_download) == null) view = (View) view.getParent();
        return view.findViewById(R.id.feed_download);
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFileOffline() throws Exception {
        openPodcasts();
        List<String> events = new ArrayList<>();
        // The listener records events in the order the service reports them, so their sequence can
        // be checked.
        app.service(DownloadService.class).addDownloadServiceListener(new DownloadService.DownloadServiceListener() {
            @Override public void onFileDownloadCanceled(String filename) { events.add("canceled"); }
            @Override public void onFileDownloadComplete(String filename) { events.add("complete"); }
            @Override public void onFileDownloadStarted(String filename) { events.add("started"); }
            @Override public void onFileProgressUpdate(String filename, int percent) { events.add(percent + "%"); }
        });
        downloadButton("Harbour stories").performClick();
        assertTrue(app.waitFor(() -> events.contains("complete"), 10000));
        // progress reported, the file fetched with the app's own client (its user agent...)
        assertEquals(List.of("started", "0%"), events.subList(0, 2));
        // Progress ends at 100%, and "complete" follows it as the last event.
        assertEquals("100%", events.get(events.size() - 2));
        // assertSame proves the service reuses the application's OkHttpClient instead of building
        // its own.
        assertSame(((WallabyCommonApplication) RuntimeEnvironment.getApplication()).getOkHttpClient(), app.service(DownloadService.class)._okHttpClient);
        DownloadManager downloads = DownloadManager.getInstance(app.main.get());
        DownloadManager.Download download = downloads.getDownload(app.fragment(AudioRssFeedFragment.class)._items.get(0));
        File file = new File(download.filePath);
        // The saved file must hold exactly the bytes the server serves for ep3.mp3.
        assertArrayEquals(Files.readAllBytes(app.server.data().resolve("podcasts/episodes/ep3.mp3")), Files.readAllBytes(file.toPath()));
        app.idle(100);
        // A selected download button marks the row as downloaded.
        assertTrue(downloadButton("Harbour stories").isSelected());

        // offline, the episode plays from its file
        app.server.stop();
        app.tap("Harbour stories");
        answerPlayLimit(app.fragment(AudioFeedPlayerFragment.class), "2 free plays left");
        awaitPlaying(Uri.fromFile(file).toString());

        // and the download is deleted
        downloadButton("Harbour stories").performClick();
        app.idle(200);
        DialogFragment alert = (DialogFragment) app.fragment(AudioRssFeedFragment.class).getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        assertFalse(file.exists());
        assertNull(downloads.getDownload(download.episode));
        // Deletion removes the file and the manager's record, and clears the button's selected
        // state.
        assertFalse(downloadButton("Harbour stories").isSelected());
    }

    /** Android Auto connects to the app's media browser service. */
    private MediaBrowserCompat connectAuto(String... edits) throws Exception {
        launch(edits);
        return app.connectMediaBrowser();
    }

    /** The children the service lists under a media id, by title. */
    private Map<String, String> children(MediaBrowserCompat browser, String parentId) {
        // A LinkedHashMap keeps the service's order for the key-list checks; two items with the
        // same title would keep only the later id.
        Map<String, String> ids = new LinkedHashMap<>();
        for (MediaBrowserCompat.MediaItem item : app.browse(browser, parentId)) ids.put(String.valueOf(item.getDescription().getTitle()), item.getMediaId());
        return ids;
    }

    @Test
    public void autoBrowsesTheStreamsAndPodcastsAndPlaysAStreamByVoice() throws Exception {
        MediaBrowserCompat browser = connectAuto();
        assertEquals("wallaby.root", browser.getRoot());
        Map<String, String> root = children(browser, browser.getRoot());
        assertEquals(List.of("Live", "Podcasts"), List.copyOf(root.keySet()));
        // every player's streams, the radio's first
        assertEquals(List.of("InTown Radio", "InTown Radio (.pls)", "InTown Radio (.m3u)"),
                List.copyOf(children(browser, root.get("Live")).keySet()).subList(0, 3));
        Map<String, String> podcasts = children(browser, root.get("Podcasts"));
        assertEquals(List.of("Podcasts"), List.copyOf(podcasts.keySet()));
        assertEquals(List.of("Harbour stories", "Bridge week", "First light"), List.copyOf(children(browser, podcasts.get("Podcasts")).keySet()));

        new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken())
                .getTransportControls().playFromSearch("InTown Radio (.m3u) on InTown", new Bundle());
        awaitPlaying("http://127.0.0.1:8765/streams/intown.m3u");
    }

    @Test
    public void autoPlaysAnEpisodeByIdAndAnswersVoiceByTheLiveKeywords() throws Exception {
        MediaBrowserCompat browser = connectAuto();
        // The podcast's media id is browsed directly, without walking down from the root.
        Map<String, String> episodes = children(browser, "wallaby.podcast.450");
        MediaControllerCompat controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken());
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        controls.playFromMediaId(episodes.get("Bridge week"), null);
        awaitPlaying(EPISODES + "ep2.mp3");
        // no title matches, a live keyword does: the first stream plays
        controls.playFromSearch("some radio", new Bundle());
        awaitPlaying("http://127.0.0.1:8765/streams/live");
        // nothing matches: the session's error names the live stream
        controls.playFromSearch("weather report", new Bundle());
        // A search that matches nothing sets the session to STATE_ERROR rather than playing.
        assertTrue(app.waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR, 5000));
        assertEquals("Could not find live", controller.getPlaybackState().getErrorMessage().toString());
    }

    @Test
    public void autoShowsACustomPodcastMenuOfOneSubmenuAtTheTop() throws Exception {
        // The text edit turns the automatic podcast mode into a custom menu with one "Shows"
        // submenu holding podcast 450.
        MediaBrowserCompat browser = connectAuto("\"show_podcasts_mode\":\"automatic\"", """
                "show_podcasts_mode": "custom", "podcast_menu_items": [{"type": "menu", "name": "Shows",
                 "podcast_menu_items": [{"type": "podcast", "feature_id": 450}]}]""");
        Map<String, String> root = children(browser, browser.getRoot());
        // Map.of equality ignores order, so this checks the titles and their ids only.
        assertEquals(Map.of("Live", "wallaby.menu.stream", "Shows", "wallaby.menu.custom.0"), root);
        // The submenu lists the configured podcast under its feature's media id.
        assertEquals(Map.of("Podcasts", "wallaby.podcast.450"), children(browser, root.get("Shows")));
    }
}
