/*
 * Checks the social feeds (Facebook, Twitter, Instagram, SoundCloud) as the launched app shows
 * them from AppDriver's stub data. open serves the app if needed, launches it, opens a feature
 * from the menu and waits for its list container. The tests then read rows through the list
 * adapter or press buttons. Results are checked through the intents the app started (next) or by
 * asking the stub services directly over HTTP (http, graph). _app holds one test's driver.
 * tearDown clears the process-wide Facebook access token and stops the driver.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AccessToken;
import com.quavaren.media.service.MediaService;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SocialJobsTest {
    /**
     * The app token in the form the Graph URLs take, used to create the test user and read pages
     * back.
     */
    private static final String APP_TOKEN = "500100200300%7Cfb-client-token";
    private AppDriver _app;

    @After
    public void tearDown() {
        // The current access token is static, so leaving it set would log in the next test.
        AccessToken.setCurrentAccessToken(null);
        if (_app != null) _app.stop();
    }

    @Test
    public void facebookListShowsThePagePosts() throws Exception {
        // null data: the driver's default stub data.
        open(null, "Facebook");
        List<String> rows = rows();
        // Three posts, in the stub's order, newest first.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("InTown Radio") && rows.get(0).contains("Win tickets to the summer concert!"));
        assertTrue(rows.get(1).contains("Our new studio is open for visitors"));
        assertTrue(rows.get(2).contains("Listen live from the street fair"));
        // the page's picture, from the Graph API
        NetworkImageView picture = ((ListView) _app.main.get().findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.user_image);
        // The image loads asynchronously. The check passes only once a bitmap 64 pixels wide is
        // set.
        assertTrue(_app.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64, 5000));
    }

    @Test
    public void facebookPostLikeAndCommentWhenLoggedIn() throws Exception {
        // Served before the token is made, because the test user is created by a POST to the
        // served Graph API.
        _app = AppDriver.serve(null);
        // The answer carries the new user's access_token and id, used for the app's token and
        // checked later against the post's user.
        JSONObject user = new JSONObject(http("POST", "https://graph.facebook.com/500100200300/accounts/test-users?name=Sam+Tester"
                + "&permissions=publish_actions&access_token=" + APP_TOKEN));
        // Set before launch, so the app starts out logged in with publish_actions.
        AccessToken.setCurrentAccessToken(new AccessToken(user.getString("access_token"), "500100200300", user.getString("id"),
                Collections.singleton("publish_actions"), null, null, null, null, null, null));
        // The one-argument open: the app is already served.
        open("Facebook");
        FacebookPostListFragment posts = waitForFragment(FacebookPostListFragment.class);
        posts._postButton.performClick();
        _app.idle(100);
        // The post button shows an input dialog under the tag "input". It is read after the idle
        // above, once it has been shown.
        AlertDialog input = (AlertDialog) ((DialogFragment) posts.getChildFragmentManager().findFragmentByTag("input")).getDialog();
        find(input.getWindow().getDecorView(), EditText.class).setText("Hello from the app");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The "alert" fragment shows only after the post has been answered, so the Graph read
        // after it already sees the new post.
        assertTrue(_app.waitFor(() -> posts.getChildFragmentManager().findFragmentByTag("alert") != null, 5000));
        assertTrue(graph("intownradio/posts").contains("Hello from the app"));
        ListView list = _app.main.get().findViewById(android.R.id.list);
        // A null view is enough: position and id 0 open the first post.
        list.performItemClick(null, 0, 0);
        FacebookPostFragment post = waitForFragment(FacebookPostFragment.class);
        // The post fragment sets _userFacebookId from the logged-in token only after loading, so
        // the like must wait for it.
        assertTrue(_app.waitFor(() -> user.optString("id").equals(post._userFacebookId), 5000));
        post._likeButton.performClick();
        // The like is read back from the post's likes, where it appears under the test user's
        // name.
        assertTrue(_app.waitFor(() -> graph("1001_2003/likes").contains("Sam Tester"), 5000));
        post._commentField.setText("See you there");
        post._postButton.performClick();
        // The comment shows on the post's screen before the Graph check below.
        assertTrue(_app.waitFor(() -> _app.texts(post.getView()).contains("See you there"), 5000));
        assertTrue(graph("1001_2003/comments").contains("See you there"));
    }

    @Test
    public void twitterShowsTimelineAndHashtagSearchAndOpensIntents() throws Exception {
        open(null, "Twitter");
        List<String> rows = rows();
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).contains("Traffic update: Main St is clear again"));
        assertTrue(rows.get(1).contains("Great street fair today #intown") && rows.get(1).contains("@cityfan"));
        assertTrue(rows.get(2).contains("New morning show starts Monday at 6"));
        ListView list = _app.main.get().findViewById(android.R.id.list);
        // A fresh row from the adapter, not the on-screen child. Its buttons still start the
        // intents.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.twitter_item_reply_button).performClick();
        // Reply, retweet and like all carry the first tweet's id, 7040.
        assertEquals("https://twitter.com/intent/tweet?in_reply_to=7040", next().getDataString());
        row.findViewById(R.id.twitter_item_retweet_button).performClick();
        assertEquals("https://twitter.com/intent/retweet?tweet_id=7040", next().getDataString());
        row.findViewById(R.id.twitter_item_favorite_button).performClick();
        assertEquals("https://twitter.com/intent/like?tweet_id=7040", next().getDataString());
        // The screen name opens the account's own page.
        row.findViewById(R.id.twitter_item_screen_name).performClick();
        Intent user = next();
        assertEquals(Intent.ACTION_VIEW, user.getAction());
        assertEquals("https://twitter.com/intownradio", user.getDataString());
        // the tweet's own links: a tapped #hashtag and @mention open their pages
        TextView tweet = list.getAdapter().getView(1, null, list).findViewById(R.id.twitter_item_status);
        tapLink(tweet, "#intown");
        assertEquals("https://twitter.com/hashtag/intown", next().getDataString());
        tapLink(tweet, "@intownradio");
        assertEquals("https://twitter.com/intownradio", next().getDataString());
    }

    /** Taps the link over a part of the text, as its movement method does. */
    private static void tapLink(TextView text, String part) {
        Spanned spanned = (Spanned) text.getText();
        // indexOf gives where the part starts, e.g. 6 for "#intown" in "Great street fair today
        // #intown" minus the earlier words.
        int at = spanned.toString().indexOf(part);
        // Asks for spans over the part's second character, [at + 1, at + 2), so a link that ends
        // right where the part begins is not included. Every span found there is clicked.
        for (ClickableSpan span : spanned.getSpans(at + 1, at + 2, ClickableSpan.class)) span.onClick(text);
    }

    @Test
    public void instagramShowsTagAndUserMedia() throws Exception {
        open(null, "Instagram");
        List<String> rows = rows();
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).contains("Street fair downtown #intown"));
        // The user-media row shows the account name with its caption.
        assertTrue(rows.get(1).contains("intownradio") && rows.get(1).contains("Live from the studio"));
        assertTrue(rows.get(2).contains("Sunset over the river #intown"));
    }

    @Test
    public void instagramShowsAPostWithNoCaption() throws Exception {
        // The stub file for the tag's recent media, replaced below for this test only.
        String media = "api.instagram.com/v1/tags/intown/media/recent";
        // The first post's caption object becomes JSON null, so the app has to draw that row
        // without a caption.
        String noCaption = Files.readString(Paths.get("stubs/data", media)).replace("{\"text\": \"Street fair downtown #intown\"}", "null");
        open(AppDriver.dataWith(media, noCaption), "Instagram");
        List<String> rows = rows();
        assertEquals(3, rows.size());
        // With no caption, the row still shows the poster's name.
        assertTrue(rows.get(0), rows.get(0).contains("cityfan"));
    }

    @Test
    public void soundCloudListsTracksAndPlaysTheTappedOne() throws Exception {
        open(null, "SoundCloud");
        List<String> rows = rows();
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).contains("Morning Show Highlights"));
        // The playlist summary: track count and total length.
        assertTrue(_app.texts().contains("3 tracks, 1h 26m"));
        _app.tap("Local Band Session");
        // the media service plays the tapped track, in a queue of the list's tracks
        MediaService service = _app.service(MediaService.class);
        String stream = "https://api.soundcloud.com/tracks/102/stream?client_id=sc-client-id";
        // Waits for the service to create its ExoPlayer, load track 102's stream URL and start
        // playing it.
        assertTrue(_app.waitFor(() -> service._exoPlayer != null && service._exoPlayer.getCurrentMediaItem() != null
                && stream.equals(service._exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString()) && service._exoPlayer.isPlaying(), 5000));
        // The queue holds all three listed tracks, and the current position points at the tapped
        // one.
        assertEquals(3, service._queueItems.size());
        assertEquals("Local Band Session", service._queueItems.get(service._queueCurrentPosition)._name);
    }

    @Test
    public void soundCloudConnectStoresTheIssuedTokenAndAddsTheFavourite() throws Exception {
        open(null, "SoundCloud");
        SoundCloudFragment fragment = waitForFragment(SoundCloudFragment.class);
        ListView list = _app.main.get().findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // With no token stored, the favourite button starts the connect flow instead of adding the
        // track.
        row.findViewById(R.id.favorites).performClick();
        Intent connect = next();
        // Robolectric does not run started activities, so the test builds the connect page from
        // the intent itself.
        FragmentContainerActivity page = Robolectric.buildActivity(FragmentContainerActivity.class, connect).setup().get();
        _app.idle(100);
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The connect URL has to name the client id and the app's own redirect.
        assertTrue(url, url.startsWith("https://soundcloud.com/connect?client_id=sc-client-id&redirect_uri=quavaren%3A%2F%2Foauth%2Fsoundcloud"));
        // the user signs in on the connect page, which sends the browser on to the app's redirect
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, http("GET", url)));
        assertTrue(page.isFinishing());
        // Passes the page's result back to the main activity as that activity's result for the
        // connect intent.
        shadowOf(_app.main.get()).receiveResult(connect, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(_app.waitFor(() -> fragment._soundCloudToken != null, 5000));
        // The token is stored as JSON under "soundcloudtoken". Were nothing stored, the empty
        // default would make JSONObject throw.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("soundcloudtoken", 0).getString("soundcloudtoken", "");
        String token = new JSONObject(stored).getString("access_token");
        // 101 is the id of the first row's track, the one whose favourite button was pressed.
        assertTrue(_app.waitFor(() -> http("GET", "https://api.soundcloud.com/me/favorites?oauth_token=" + token).contains("101"), 5000));
    }

    @Test
    public void errorAnswersShowTheCodesMessages() throws Exception {
        // A data folder holding only the config, the social feature config and an empty Twitter
        // timelines folder. The feeds themselves get no data from the stubs.
        Path data = Files.createTempDirectory("social");
        Files.createDirectories(data.resolve("config"));
        Files.copy(Paths.get("stubs/data/config.json"), data.resolve("config.json"));
        Files.copy(Paths.get("stubs/data/config/09-social.json"), data.resolve("config/09-social.json"));
        Files.createDirectories(data.resolve("twitter/timelines"));
        open(data, "Instagram");
        assertTrue(_app.texts().contains("No photos to display"));
        _app.openFromMenu("SoundCloud");
        // Up to 5 seconds for SoundCloud, since its list may still be loading.
        assertTrue(_app.waitFor(() -> _app.texts().contains("No tracks to display"), 5000));
        for (String feature : new String[] {"Twitter", "Facebook"}) {
            _app.openFromMenu(feature);
            // The list container showing with no rows means the failed answer ended in an empty
            // list, not a load that never finished.
            assertTrue(feature, _app.waitFor(() -> _app.main.get().findViewById(R.id.list_container).isShown(), 5000));
            assertEquals(feature, 0, ((ListView) _app.main.get().findViewById(android.R.id.list)).getAdapter().getCount());
        }
    }

    private void open(Path data, String feature) throws Exception {
        // null data serves the driver's default stubs.
        _app = AppDriver.serve(data);
        open(feature);
    }

    private void open(String feature) {
        _app.launch();
        _app.openFromMenu(feature);
        // The container can be null until the feature's fragment has been added.
        assertTrue(_app.waitFor(() -> {
            View list = _app.main.get().findViewById(R.id.list_container);
            return list != null && list.isShown();
        }, 10000));
    }

    /** The texts of each row the list's adapter makes. */
    private List<String> rows() {
        ListView list = _app.main.get().findViewById(android.R.id.list);
        List<String> out = new ArrayList<>();
        // Each row's texts joined with " | ", so a test can check several parts with contains.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.join(" | ", AppDriver.texts(list.getAdapter().getView(i, null, list))));
        return out;
    }

    private Intent next() {
        Intent intent = shadowOf(_app.main.get()).getNextStartedActivity();
        // Falls back to the application's started activities when the activity has none, for
        // intents the app starts from the application context.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private <T extends Fragment> T waitForFragment(Class<T> type) {
        // A one-slot array, because the lambda cannot assign a local variable.
        Object[] found = new Object[1];
        assertTrue(_app.waitFor(() -> (found[0] = find(_app.main.get().getSupportFragmentManager().getFragments(), type)) != null, 5000));
        return type.cast(found[0]);
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            // A match also needs a view, so a fragment not yet created is skipped. Children are
            // searched depth-first, but only under added fragments.
            if (type.isInstance(f) && f.getView() != null) return f;
            // Child fragments are searched only when the parent is added.
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // The loop runs only while view is a ViewGroup, so a leaf that is not a match returns
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String graph(String path) {
        // Reads a Graph path with the app token, using the versioned URL.
        return http("GET", "https://graph.facebook.com/v3.2/" + path + "?access_token=" + APP_TOKEN);
    }

    private static String http(String method, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // Redirects are not followed, so a 3xx answer returns its Location to the caller
            // instead of its body.
            c.setInstanceFollowRedirects(false);
            if (method.equals("POST")) {
                c.setDoOutput(true);
                // A POST is sent with an empty body.
                c.getOutputStream().close();
            }
            // Any 3xx, e.g. 302 / 100 == 3, returns the Location header, or null when there is
            // none.
            if (c.getResponseCode() / 100 == 3) return c.getHeaderField("Location");
            // Answers of 400 and above are read from the error stream, so their bodies come back
            // as text instead of throwing.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Made unchecked so the method can be called inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }
}
