/*
 * Drives the radio player end to end against the local server, one fresh app per test. openPlayer
 * edits the player feature's settings inside the served config, launches, signs up and opens the
 * player, and keeps the AudioPlayerFragment in player. The tests then press its buttons or pick
 * streams with selectStream, and poll the player's audio manager (stream URL, playback state and
 * its extras) together with the display text. awaitPlaying and awaitError wait for the two end
 * states. rotation.txt in the server's data decides which texts count as songs, and stop shuts the
 * app down after each test.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceError;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;
import com.quavaren.stubs.LocalServer;
import com.quavaren.wallaby.util.NowPlayingBroadcast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(AppTestRunner.class)
public class RadioJobsTest {
    /**
     * The stream URL the first stream plays; awaitPlaying compares it with the audio manager's
     * stream URL, so it has to match exactly.
     */
    private static final String LIVE = "http://127.0.0.1:8765/streams/live";
    // the songs of the rotation that the iTunes search knows
    private static final Map<String, String> ART = Map.of(
            "The Lamplighters - Harbour Lights", "http://ax.phobos.apple.com.edgesuite.net/art/harbour-lights.png",
            "Mira Vale - Northbound", "http://ax.phobos.apple.com.edgesuite.net/art/northbound.png");
    /**
     * Stays null until openPlayer runs, so stop has to check it when a test fails before that.
     */
    private AppDriver app;
    /**
     * Found among the main activity's fragments once the player has been opened from the menu.
     */
    private AudioPlayerFragment player;

    @Before
    public void freshProcess() {
        // the song lists are process-wide, and a test's process starts the app anew
        SongManager.__instance = null;
        // Two different SongManager classes each keep a singleton; clearing both keeps one test's
        // favourites and heard songs out of the next test's lists.
        com.quavaren.media.service.SongManager.__instance = null;
    }

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /**
     * The sample app opened from the launcher, with those settings of its player; the listener signs up first (more plays
     * than the sample's free ones), then opens the player from the menu.
     */
    private void openPlayer(Consumer<JsonObject> playerSettings) throws Exception {
        // The server has to be up before launch, because the app fetches the config from it during
        // launch.
        app = AppDriver.serve(null);
        // Only the feature whose feature_id is 400 gets its settings handed to the consumer. Gson
        // returns the live child objects, so the consumer's edits land in config itself.
        JsonObject config = JsonParser.parseString(app.server.appConfig()).getAsJsonObject();
        for (JsonElement feature : config.getAsJsonArray("features")) {
            if (feature.getAsJsonObject().get("feature_id").getAsInt() == 400) playerSettings.accept(feature.getAsJsonObject().getAsJsonObject("settings"));
        }
        // Serialised once after the edits, so every later config request gets the same bytes.
        byte[] body = config.toString().getBytes(StandardCharsets.UTF_8);
        // Every request under /config/ now gets the edited config, including any the app makes
        // after launch.
        app.server.route("/config/", ex -> LocalServer.send(ex, 200, "application/json", body));
        app.launch();
        // Signing up comes before opening the player.
        app.signUp("radio@example.com");
        app.openFromMenu("Listen Live");
        // orElseThrow fails the test right here if opening from the menu attached no player
        // fragment.
        player = (AudioPlayerFragment) app.main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AudioPlayerFragment).findFirst().orElseThrow();
    }

    private String display() {
        return player._displayTextView.getText().toString();
    }

    /** Picks the stream from the list that the player's select-stream button shows. */
    private void selectStream(int index) {
        ArrayList<View> button = new ArrayList<>();
        // The button is found by its content description, not its text, so it must equal the
        // player_select_stream string. get(0) assumes that button is shown.
        player.requireView().findViewsWithText(button, app.main.get().getString(R.string.player_select_stream), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        // Lets the dialog fragment tagged "list" be shown before it is looked up.
        app.idle(200);
        // Throws if the dialog fragment was not shown: a null result makes the cast and getDialog
        // fail.
        ListView items = ((AlertDialog) ((ListDialogFragment) player.getChildFragmentManager().findFragmentByTag("list")).getDialog()).getListView();
        // getChildAt counts only the rows laid out on screen, so index works as a position only
        // while the whole short list fits. The index also serves as the item id.
        items.performItemClick(items.getChildAt(index), index, index);
    }

    /** Until the stream of that URL plays and the player shows a song of the station's rotation. */
    private void awaitPlaying(String url) {
        // On timeout the message carries the URL, display and state seen last. All three
        // conditions must hold in the same poll within 20 seconds, so a stream that plays but
        // shows no rotation song still fails.
        assertTrue(player.audioManager.getStreamUrl() + " " + display() + " " + player.audioManager.playbackState,
                app.waitFor(() -> url.equals(player.audioManager.getStreamUrl()) && isRotationTitle(display())
                && player.audioManager.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING, 20000));
    }

    private boolean isRotationTitle(String text) {
        try {
            // Reads the file on every call. A text counts only when it equals a whole line, so
            // "Artist - Title" must match exactly.
            return Files.readAllLines(app.server.data().resolve("streams/rotation.txt")).contains(text);
        } catch (Exception e) {
            // Made unchecked so the method can be called inside waitFor's lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void playsTheLiveStreamWithItsIcyTitle() throws Exception {
        // The sample's settings unchanged.
        openPlayer(settings -> { });
        List<String> broadcast = new ArrayList<>();
        // Collects the text of every now-playing broadcast from here on, so a song announced
        // before the assertion is still there.
        NowPlayingBroadcast.registerNowPlayingBroadcastReceiver(app.main.get(), new NowPlayingBroadcast.NowPlayingBroadcastReceiver() {
            @Override
            public void onReceive(NowPlayingBroadcast nowPlaying) {
                broadcast.add(nowPlaying.getPlayingText());
            }
        });
        assertEquals("Tap play for InTown Radio", display());
        player._playButton.performClick();

        awaitPlaying(LIVE);
        String title = display();
        // The broadcast puts a newline where the display has " - ": "Mira Vale - Northbound" is
        // broadcast as "Mira Vale\nNorthbound".
        assertTrue(broadcast.contains(title.replace(" - ", "\n")));
        // the song can be kept as a favourite and shared
        player._favoriteButton.performClick();
        assertTrue(SongManager.getInstance(app.main.get()).isFavorite(player._lastSong));
        player._shareButton.performClick();
        // Sharing starts a chooser, and the share intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(app.main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(player._lastSong.getTitle()));
        // the notification shows the song, and its button stops the live stream
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(app.waitFor(() -> notifications.getActiveNotifications().length > 0, 5000));
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        // The notification splits the display the other way round: EXTRA_TEXT holds the part
        // before " - " and EXTRA_TITLE the part after, so text + " - " + title rebuilds it.
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " - " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        // The notification's first action is the one expected to stop the stream.
        notification.actions[0].actionIntent.send();
        assertTrue(app.waitFor(() -> "Tap play for InTown Radio".equals(display()), 5000));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, player.audioManager.playbackState.getState());
    }

    @Test
    public void playlistsResolveToTheirStream() throws Exception {
        openPlayer(settings -> { });
        // the first choice of a stream only selects it, a later one plays it
        for (int stream : new int[] {1, 2}) { // .pls, .m3u
            selectStream(stream);
            // Only the first pick needs play pressed. The second pick comes while a stream is
            // playing and starts on its own.
            if (stream == 1) player._playButton.performClick();
            awaitPlaying(stream == 1 ? "http://127.0.0.1:8765/streams/intown.pls" : "http://127.0.0.1:8765/streams/intown.m3u");
        }
    }

    @Test
    public void aDeadStreamGivesTheServiceError() throws Exception {
        // The first stream's stream_hq now points at a path the local server does not serve.
        openPlayer(settings -> settings.getAsJsonArray("streams").get(0).getAsJsonObject().addProperty("stream_hq", "http://127.0.0.1:8765/streams/gone"));
        player._playButton.performClick();
        // awaitError also checks that the player fell back to stopped and shows the stop text.
        assertEquals("Source Error: http://127.0.0.1:8765/streams/gone", awaitError());
    }

    @Test
    public void playsATritonStationByItsCuePointsWithItsHistory() throws Exception {
        // the sample's Triton station, with its sync banners in a player that shows the breaks' ads, and one whose mount
        // the Triton server doesn't know
        openPlayer(settings -> {
            settings.addProperty("player_size", 3);
            settings.addProperty("embed_ads", true);
            // Stream 3 is the one selectStream(3) picks below.
            settings.getAsJsonArray("streams").get(3).getAsJsonObject().getAsJsonObject("triton_values").addProperty("sync_size", "banner");
            // Appended after the sample's streams, so it becomes list position 4, picked later
            // with selectStream(4).
            settings.getAsJsonArray("streams").add(JsonParser.parseString("""
                {"id": 405, "name": "Nowhere (Triton)", "stop_display": "Tap play for InTown Radio",
                 "triton_values": {"station_id_key": "4050", "broadcaster_id_key": "InTown", "call_sign_key": "NOWHEREAAC"}}"""));
        });
        selectStream(3);
        player._playButton.performClick();
        // the breaks' ads leave the play button uncovered: the sync banner after the second song, then the DFP ad after the
        // third, where a tap on play stops the stream (and the next plays on)
        assertTrue(app.waitFor(() -> player._bannerEmbedAdView.getVisibility() == View.VISIBLE, 25000));
        assertUncovered(player._bannerEmbedAdView);
        assertTrue(app.waitFor(() -> player._dfpAdViewContainer.getVisibility() == View.VISIBLE && player._dfpAdView.getChildCount() > 0, 25000));
        assertUncovered(player._dfpAdViewContainer);
        // tap dispatches through the window, unlike performClick, so an ad lying over the button
        // would take the touch. The stream stopping shows that the button got it.
        tap(player._playButton);
        assertTrue(app.waitFor(() -> player.audioManager.playbackState.getState() == PlaybackStateCompat.STATE_STOPPED, 5000));
        // The second tap plays the stream again.
        tap(player._playButton);
        // the cue points of a round of the rotation: the mount's ad break after its third song brings the DFP ad its cue
        // point links, then the first song's cue point names it
        assertTrue(display(), app.waitFor(() -> heard().size() > 2 && heard().get(1) instanceof DfpAd
                && "Harbour Lights by The Lamplighters".equals(display()), 45000));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, player.audioManager.playbackState.getState());
        assertEquals("Paper Satellites", ((Song) heard().get(2)).getTitle());
        assertEquals("40217", ((DfpAd) heard().get(1)).getCart());
        // The art is looked up by "Artist - Title", the ART key form, even though this stream
        // displays "Title by Artist".
        assertEquals(ART.get("The Lamplighters - Harbour Lights"), player._lastSong.getImageLink());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification has caught up with the new song: its title is the song
        // title here, and its text the artist.
        assertTrue(app.waitFor(() -> notifications.getActiveNotifications().length > 0 && "Harbour Lights".equals(String.valueOf(
                notifications.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))), 5000));
        assertEquals("The Lamplighters", notifications.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));

        // Picking the unknown mount while a stream plays switches to it. The server's 404 comes
        // back as the session's error, with the call sign in brackets.
        selectStream(4);
        assertEquals("Playback Error: Unknown mount (404) [NOWHEREAAC]", awaitError());

        // the mount's history: the songs it has put on air (the stream's listener hears them later), newest first
        app.openFromMenu("Recently Played (Triton)");
        ListView list = app.main.get().findViewById(android.R.id.list);
        // More than three rows, so the check below covers more than one round of the service's
        // writes.
        assertTrue(app.waitFor(() -> list.getAdapter().getCount() > 3, 5000));
        List<String> rows = rows(list);
        List<String> rotation = Files.readAllLines(app.server.data().resolve("streams/rotation.txt"));
        for (int i = 0; i < rows.size(); i++) {
            // Row i must be the rotation entry i places before row 0's, wrapping round. Example: a
            // rotation of 4 with row 0 at index 1 expects row 1 at index 0 and row 2 at
            // floorMod(-1, 4) = 3.
            assertEquals(rows.toString(), rotation.get(Math.floorMod(rotation.indexOf(rows.get(0)) - i, rotation.size())), rows.get(i));
        }
    }

    /** The ad shows clear of the player's play button. */
    private void assertUncovered(View ad) {
        // Lets layout settle so both rectangles are current.
        app.idle(100);
        Rect adArea = new Rect();
        Rect playArea = new Rect();
        // getGlobalVisibleRect returns false when nothing of the view is visible, so a hidden ad
        // or button fails here rather than passing the overlap test.
        assertTrue(ad.getGlobalVisibleRect(adArea) && player._playButton.getGlobalVisibleRect(playArea));
        // Rect.intersects needs an overlap of positive area, so an ad that only shares an edge
        // with the button passes.
        assertFalse(adArea + " covers " + playArea, Rect.intersects(adArea, playArea));
    }

    /** A tap at the middle of the view, through the window: it reaches whatever is on top there. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a 200×80 view at (100, 400) is tapped at (200, 440).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching from the root view lets the framework hand the events to the topmost view at
        // that point. A DOWN and an UP 50 ms later at the same spot make a click.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle(100);
    }

    /** What the service has heard on the Triton stream, newest first. */
    private List<PlaylistItem> heard() {
        // The song manager's list kept under 404, read from the running service's own instance.
        return app.service(MediaService.class)._songManager.getPlaylistItems(404);
    }

    /** A song list's rows, as "Artist - Title". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = AppDriver.texts(list.getAdapter().getView(i, null, list));
            // Takes the row's first text as the artist and the second as the title, the same form
            // as the rotation lines.
            rows.add(row.get(0) + " - " + row.get(1));
        }
        return rows;
    }

    /** The error in the session's state, once the player shows the stream stopped. */
    private String awaitError() {
        // Waits up to 10 seconds for an "error" entry in the playback state's extras. A stopped
        // state without one keeps waiting.
        assertTrue(app.waitFor(() -> player.audioManager.playbackState.getExtras() != null
                && player.audioManager.playbackState.getExtras().containsKey("error"), 10000));
        PlaybackStateCompat state = player.audioManager.playbackState;
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state.getState());
        assertEquals("Tap play for InTown Radio", display());
        // The extras need the class loader of MediaServiceError before that parcelable can be read
        // back.
        state.getExtras().setClassLoader(MediaServiceError.class.getClassLoader());
        return state.getExtras().<MediaServiceError>getParcelable("error").message;
    }

    @Test
    public void recentlyPlayedListsTheSongsHeard() throws Exception {
        openPlayer(settings -> { });
        player._playButton.performClick();
        awaitPlaying(LIVE);
        String first = display();
        // Waits for a different rotation song, so two distinct songs have been heard.
        assertTrue(app.waitFor(() -> isRotationTitle(display()) && !first.equals(display()), 15000));
        String second = display();

        app.openFromMenu("Recently Played");
        ListView list = app.main.get().findViewById(android.R.id.list);
        List<String> rows = rows(list);
        // newest first (an earlier song may have been heard while the stream was still buffering), with album art
        assertEquals(List.of(second, first), rows.subList(0, 2));
        for (int i = 0; i < 2; i++) {
            // Art is checked only for songs in ART.
            if (ART.containsKey(rows.get(i))) assertEquals(ART.get(rows.get(i)), ((Song) list.getAdapter().getItem(i)).getImageLink());
        }
    }

    @Test
    public void anAudioPrerollPlaysBeforeTheStream() throws Exception {
        String preroll = "http://127.0.0.1:8765/streams/tone.mp3";
        // The first stream gets a preroll object whose settings point at the tone file.
        openPlayer(settings -> settings.getAsJsonArray("streams").get(0).getAsJsonObject().add("preroll", JsonParser.parseString(
                "{\"id\": 7, \"type\": 1, \"settings\": {\"audio_link\": \"" + preroll + "\"}}")));
        player._playButton.performClick();
        // The preroll has to be the stream that is playing first. awaitPlaying then checks the
        // live stream follows it.
        assertTrue(app.waitFor(() -> preroll.equals(player.audioManager.getStreamUrl())
                && player.audioManager.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING, 10000));
        awaitPlaying(LIVE);
    }
}
