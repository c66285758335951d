/*
 * Drives the app end to end under Robolectric through its account flows, one test per sign-in
 * provider config, plus the player's free-play limit, the welcome screen's remind date and how
 * long the OAuth login lasts. Most tests call start(), which serves a config whose "apis" array
 * holds a single provider object, then act as the user by clicking views by id and setting text,
 * idling after each click. Results are read from the menu (the "MEMBERS CLUB" item is present only
 * while signed in), from the latest dialog's text, and from what the AppDriver server's services
 * record. Browser and web-view steps are played by requesting the URL the app opened from the
 * local server and handing the redirect back to the app as an intent or an activity result.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;
import com.quavaren.stubs.AptivadaService;
import com.quavaren.stubs.GigyaService;
import com.quavaren.stubs.OAuthService;
import com.quavaren.wallaby.FragmentContainerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class SignInJobsTest {
    /**
     * Each provider constant is one object for the config's "apis" array; show_on_launch false
     * keeps its welcome screen shut at launch, and the welcome-screen test turns it on by
     * replacing the only "false" in this string.
     */
    private static final String APTIVADA = "{\"type\":16,\"settings\":{\"api_key\":\"intown-aptivada-key\",\"account_id\":\"4242\",\"show_on_launch\":false}}";
    private static final String TRITON = "{\"type\":10,\"settings\":{\"partner_name\":\"intown\",\"secret\":\"s3cret\",\"site_id\":\"4242\",\"show_on_launch\":false}}";
    private static final String GIGYA = "{\"type\":12,\"settings\":{\"api_key\":\"intown-gigya\",\"api_secret\":\"g-secret\",\"redirect\":\"jav4-intown://gigya\",\"show_on_launch\":false}}";
    /**
     * Every endpoint points at the local server, so browse() can send the login form straight to
     * the authorize URL and get back the redirect to the app's scheme; the refresh test's
     * 31-day-old stamp is set against valid_days "30".
     */
    private static final String OAUTH = "{\"type\":17,\"settings\":{\"base_url\":\"http://127.0.0.1:8765/\",\"auth_endpoint\":\"http://127.0.0.1:8765/oauth/authorize\","
            + "\"token_endpoint\":\"http://127.0.0.1:8765/oauth/token\",\"end_session_endpoint\":\"http://127.0.0.1:8765/oauth/logout\","
            + "\"redirect_uri\":\"jav4-intown://oauth/callback\",\"post_logout_uri\":\"jav4-intown://oauth/logout\",\"scope\":\"openid offline_access\","
            + "\"client_id\":\"intown-app\",\"use_pkce\":true,\"valid_days\":\"30\",\"show_on_launch\":false}}";
    /**
     * One Live feature with a single stream, served by the play-limit test so that a "Live" menu
     * item and its player exist.
     */
    private static final String PLAYER = "{\"features\":[{\"feature_id\":609,\"name\":\"Live\",\"feature_type\":3,\"display_type\":2,\"display_order\":59,"
            + "\"detail_display_type\":1,\"settings\":{\"streams\":[{\"id\":1,\"name\":\"InTown Live\",\"stream_hq\":\"http://127.0.0.1:8765/web/live.mp3\"}]}}]}";
    /**
     * Set by start() or directly by a test, and ended by stop() after every test.
     */
    private AppDriver app;
    /**
     * Set by the NOW_PLAYING receiver and cleared by play() just before each tap, so afterwards it
     * tells whether that one tap started the stream.
     */
    private boolean playing;

    @After
    public void stop() {
        // A test that fails before its driver is built leaves app null.
        if (app != null) app.stop();
    }

    @Test
    public void aptivadaSignsUpInAndOut() throws Exception {
        // With null the driver's default data is served unchanged, and the email register and
        // login screens used below come from it.
        start(null);
        app.openFromMenu("My Account");
        click(R.id.logInEmailButton);
        click(R.id.registerEmailButton);
        type(R.id.registerEmailEditText, "ann@example.com", R.id.registerPasswordEditText, "secret1", R.id.confirmPasswordEditText, "secret1",
                R.id.firstNameEditText, "Ann", R.id.lastNameEditText, "Lee");
        click(R.id.completeButton);
        assertMembers(true);
        assertTrue(app.texts().contains("ann@example.com"));
        JsonObject account = app.server.service(AptivadaService.class).accounts.get("ann@example.com");
        // The account's "station" attribute lands on the server some time after sign-up, so the
        // check polls for up to 5000 ms instead of reading once.
        assertTrue(app.waitFor(() -> account.getAsJsonObject("attributes").has("station"), 5000));
        click(R.id.logOutButton);
        assertMembers(false);
        click(R.id.logInEmailButton);
        // The wrong password must raise the login-failed alert; afterwards only the password field
        // is retyped, because the email text stays in place.
        type(R.id.loginEmailEditText, "ann@example.com", R.id.loginPasswordEditText, "wrong");
        click(R.id.loginButton);
        assertAlert(R.string.registration_login_failed);
        type(R.id.loginPasswordEditText, "secret1");
        click(R.id.loginButton);
        assertMembers(true);
    }

    @Test
    public void tritonSignsUpInAndOut() throws Exception {
        start(TRITON);
        app.openFromMenu("My Account");
        assertTrue(app.texts().toString(), app.texts().contains("InTown Rewards"));
        click(R.id.button_login_email);
        click(R.id.button_create_account_email);
        type(R.id.text_email_email, "bo@example.com", R.id.text_password_email, "pw2", R.id.text_confirm_password_email, "pw2",
                R.id.text_zipcode_email, "60601", R.id.button_set_birthday_email, "DOB: 1990-03-05");
        click(R.id.button_register_email);
        assertMembers(true);
        click(R.id.button_logout);
        assertMembers(false);
        click(R.id.button_login_email);
        type(R.id.text_email_login, "bo@example.com", R.id.text_password_login, "wrong");
        click(R.id.button_login);
        // This failure is checked by its literal wording in the dialog rather than by a string
        // resource.
        assertTrue(app.waitFor(() -> dialogText().contains("The email or password is incorrect."), 5000));
        type(R.id.text_password_login, "pw2");
        click(R.id.button_login);
        assertMembers(true);
    }

    @Test
    public void gigyaSignsUpInAndOut() throws Exception {
        start(GIGYA);
        app.openFromMenu("My Account");
        click(R.id.button_email);
        click(R.id.reg_email_btn);
        type(R.id.reg_email_username, "cy@example.com", R.id.reg_email_password, "pw3", R.id.reg_email_confirm, "pw3",
                R.id.reg_email_first_name, "Cy", R.id.reg_email_last_name, "Ray", R.id.reg_email_zip, "60601", R.id.reg_email_birthday, "DOB: 1985-12-01");
        click(R.id.reg_email_submit);
        assertMembers(true);
        click(R.id.logout_button);
        assertMembers(false);
        click(R.id.button_email);
        type(R.id.reg_username, "cy@example.com", R.id.reg_password, "wrong");
        click(R.id.reg_ok);
        assertTrue(app.waitFor(() -> dialogText().contains("Invalid LoginID"), 5000));
        type(R.id.reg_password, "pw3");
        click(R.id.reg_ok);
        assertMembers(true);
    }

    @Test
    public void gigyaSocialSignUpAsksForTheMissingDetailsThenSignsInToTheLinkedAccount() throws Exception {
        start(GIGYA);
        // The returned token is handed to socialPage for both the sign-up and the later sign-in,
        // so both steps use the same social identity.
        String token = facebookUser("Di Fox", "04/07/1990");
        app.openFromMenu("My Account");
        click(R.id.button_facebook);
        socialPage(token, null);
        // the Facebook user's birthday comes filled in, in the form that Continue accepts
        assertEquals("DOB: 1990-04-07", ((TextView) app.main.get().findViewById(R.id.reg_social_birthday)).getText().toString());
        // Only email and zip are typed; name and birthday come from the social profile, as the
        // stored profile below shows.
        type(R.id.reg_social_email, "di@example.com", R.id.reg_social_zip, "60601");
        click(R.id.reg_social_submit);
        assertMembers(true);
        // The service holds only this one account, so the first value is the one just made. The
        // birthday 04/07/1990 given as MM/DD/YYYY is stored split as year 1990, month 4, day 7.
        JsonObject account = app.server.service(GigyaService.class).accounts.values().iterator().next();
        assertEquals("{\"firstName\":\"Di\",\"lastName\":\"Fox\",\"birthYear\":1990,\"birthMonth\":4,\"birthDay\":7,"
                + "\"email\":\"di@example.com\",\"gender\":\"f\",\"zip\":\"60601\"}", account.get("profile").toString());
        click(R.id.logout_button);
        assertMembers(false);
        // The second social sign-in with the same token reaches the linked account with no details
        // form, and the account page shows the profile name.
        click(R.id.button_facebook);
        socialPage(token, null);
        assertMembers(true);
        assertTrue(app.texts().toString(), app.texts().contains("Di Fox"));
    }

    @Test
    public void gigyaFinalizingAnUnknownRegistrationFails() throws Exception {
        start(GIGYA);
        app.openFromMenu("My Account");
        click(R.id.button_facebook);
        // A given redirect skips the server round trip; its unknown regToken makes finalizing
        // fail, which is logged under the "GigyaClient" tag while the user stays signed out.
        socialPage(null, "jav4-intown://gigya?regToken=unknown");
        assertTrue(app.waitFor(() -> ShadowLog.getLogsForTag("GigyaClient").stream()
                .anyMatch(log -> log.msg.equals("onLoadError during finalize social registration: 400006 Invalid parameter value")), 5000));
        assertMembers(false);
    }

    @Test
    public void oauthSignsInThroughTheBrowserAndOut() throws Exception {
        start(OAUTH);
        app.openFromMenu("My Account");
        click(R.id.button_oauth_loyalty_login);
        // The login form is posted to the authorize URL the app opened; signup=1 has the user
        // created first, so later logins without it find the account.
        browse("username=dee&password=pw4&signup=1");
        assertMembers(true);
        click(R.id.button_oauth_loyalty_logout);
        app.passTime(100);
        // Logout opens the end-session page, which browse(null) follows with a plain GET before
        // its redirect returns to the app.
        browse(null);
        app.passTime(100);
        assertMembers(false);
        click(R.id.button_oauth_loyalty_login);
        browse("username=dee&password=wrong");
        // A rejected login returns to the app as the rejected-access alert, and the login button
        // still works afterwards.
        assertAlert(R.string.oauth_rejected_access_text);
        click(R.id.button_oauth_loyalty_login);
        browse("username=dee&password=pw4");
        assertMembers(true);
    }

    @Test
    public void thePlayLimitBlocksTheStreamUntilTheUserSignsIn() throws Exception {
        // Served directly instead of through start(), so the player config carrying PLAYER is what
        // the app loads.
        app = AppDriver.serve(AppDriver.dataWith("config/14-registration-player.json", PLAYER));
        app.launch();
        // The receiver is registered on the main activity's local broadcast manager, so any
        // NOW_PLAYING broadcast after this sets playing.
        LocalBroadcastManager.getInstance(app.main.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playing = true;
            }
        }, new IntentFilter("com.quavaren.wallaby.NOW_PLAYING"));
        app.openFromMenu("Live");
        // Trace of the limit: the first tap plays and reports 1 play left, the second plays and
        // reports 0, and the third shows the blocked message and does not start the stream; the
        // negative button dismisses each prompt.
        assertEquals("Free listening: 1 plays left. Sign in for more.", play(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(playing);
        assertEquals("0 free plays left.", play(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(playing);
        assertEquals("No free plays left. Sign in to keep listening.", play(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(playing);
        // On the blocked prompt the positive button leads to the sign-in screen, where email
        // registration continues.
        play(DialogInterface.BUTTON_POSITIVE);
        click(R.id.logInEmailButton);
        click(R.id.registerEmailButton);
        type(R.id.registerEmailEditText, "eve@example.com", R.id.registerPasswordEditText, "pw5", R.id.confirmPasswordEditText, "pw5",
                R.id.firstNameEditText, "Eve", R.id.lastNameEditText, "Orr");
        click(R.id.completeButton);
        assertMembers(true);
        app.openFromMenu("Live");
        // Once signed in no prompt appears, so play() returns null and its button argument is
        // never used.
        assertNull(play(0));
        assertTrue(playing);
        app.openFromMenu("My Account");
        click(R.id.logOutButton);
        app.openFromMenu("Live");
        // After logging out the count is back to its first value of 1 play left.
        assertEquals("Free listening: 1 plays left. Sign in for more.", play(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void theWelcomeScreenAsksAgainOnlyAfterItsRemindDate() throws Exception {
        // Turning show_on_launch to true makes the welcome screen with its remind button appear at
        // launch.
        start(APTIVADA.replace("false", "true"));
        assertTrue(app.texts().toString(), app.texts().contains("Remind me later"));
        click(R.id.remindButton);
        assertNull(app.main.get().findViewById(R.id.remindButton));
        long remindAt = app.main.get().getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE).getLong("re", 0);
        // The remind time is stored in epoch millis under "re"; toDays truncates, so a date 30
        // days ahead read a few milliseconds later gives 29, hence the 29 to 30 range.
        long days = TimeUnit.MILLISECONDS.toDays(remindAt - System.currentTimeMillis());
        assertTrue(String.valueOf(days), days >= 29 && days <= 30);
        // Relaunching before that date must not bring the welcome screen back.
        app.launch();
        assertNull(app.main.get().findViewById(R.id.remindButton));
    }

    @Test
    public void oauthKeepsItsLoginByRefreshUntilItsValidDaysPass() throws Exception {
        start(OAUTH);
        app.openFromMenu("My Account");
        click(R.id.button_oauth_loyalty_login);
        browse("username=fay@example.com&password=pw6&signup=1");
        assertMembers(true);
        app.launch();
        assertMembers(true);
        OAuthService server = app.server.service(OAuthService.class);
        // The relaunch renews the login, so the server sees the authorization_code grant from the
        // browser and then one refresh_token grant.
        assertTrue(app.waitFor(() -> server.grants.size() == 2, 5000));
        assertEquals(List.of("authorization_code", "refresh_token"), server.grants);
        // the last sign-in in the browser was 31 days ago
        EncryptedSharedPreferences.create("OAuthPrefs", "OAuthPrefs", app.main.get(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit().putLong("lfa", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)).commit();
        // With the last browser sign-in 31 days back, beyond valid_days 30, the launch signs out
        // without asking for a refresh, so grants stays at 2.
        app.launch();
        assertMembers(false);
        assertEquals(2, server.grants.size());
    }

    /** Taps play, as the user does when the stream isn't playing; answers the limit prompt with the button, giving its text. */
    private String play(int button) {
        // The selected state marks a playing stream; one tap stops it so the next tap is a play.
        View play = app.main.get().findViewById(R.id.play);
        if (play.isSelected()) click(R.id.play);
        // getLatestDialog returns the same object when the tap shows no new dialog, which is how a
        // prompt-free tap yields null.
        Dialog before = ShadowDialog.getLatestDialog();
        playing = false;
        click(R.id.play);
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (prompt == before) return null;
        String text = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) prompt).getButton(button).performClick();
        // Lets the button's work and any NOW_PLAYING broadcast run before the text is returned.
        app.idle(300);
        return text;
    }

    /** The user in the browser the app opened: the page's form is sent, and where it leads to comes back to the app. */
    private void browse(String form) {
        // The app opens its browser step as a started activity, whose intent data is the page URL.
        Intent tab = shadowOf(app.main.get()).getNextStartedActivity();
        // GET when there is no form, POST otherwise; the redirect Location comes back to the main
        // activity as a VIEW intent, as a browser would deliver a link to the app's scheme.
        app.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(http(form == null ? "GET" : "POST", tab.getData().toString(), form))));
        app.idle(300);
    }

    /** The sign-in page the app opened: the provider's part is the host's, which hands on its access token; where the page leads (or the redirect given) comes back to the app. */
    private void socialPage(String token, String redirect) {
        Intent intent = shadowOf(app.main.get()).getNextStartedActivity();
        // The page is built from the same intent the app started, so it loads the app's own
        // sign-in URL.
        FragmentContainerActivity page = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        app.idle(100);
        WebView web = page.findViewById(R.id.web_link_web_view);
        // The token is appended to the page's last URL and the server's redirect Location becomes
        // the URL the page is asked to load.
        if (redirect == null) redirect = http("GET", shadowOf(web).getLastLoadedUrl() + "&access_token=" + token, null);
        // The web view client must claim the redirect, which is what ends the page with a result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        // The page's result code and intent are handed back to the main activity as the result of
        // the intent it started.
        shadowOf(app.main.get()).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        app.idle(300);
    }

    /** A Facebook user with its birthday (MM/DD/YYYY), made as a developer makes test users; gives its access token. */
    private static String facebookUser(String name, String birthday) {
        // The request goes through http() with no form, so the reply body is parsed and its
        // "access_token" is returned.
        return JsonParser.parseString(http("POST", "https://graph.facebook.com/500100200300/accounts/test-users?name=" + Uri.encode(name)
                + "&birthday=" + Uri.encode(birthday)
                + "&access_token=500100200300%7Capp", null)).getAsJsonObject().get("access_token").getAsString();
    }

    /** A request to the local server, with its form if any: where it leads to, or its text. */
    private static String http(String method, String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // Redirects are not followed so that the Location header itself can be returned.
            c.setInstanceFollowRedirects(false);
            if (form != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            // Only a 302 counts as a redirect; any other status returns the body, and an error
            // status makes getInputStream throw an IOException.
            return c.getResponseCode() == 302 ? c.getHeaderField("Location") : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped unchecked so that callers, including the helpers above, need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private void start(String api) throws Exception {
        if (api != null) {
            // The base config is read from the stubs data folder relative to the working
            // directory, and its "apis" array is replaced by the one given object.
            JsonObject part = JsonParser.parseString(Files.readString(Paths.get("stubs/data/config/14-registration.json"))).getAsJsonObject();
            part.add("apis", JsonParser.parseString("[" + api + "]"));
            app = AppDriver.serve(AppDriver.dataWith("config/14-registration.json", part.toString()));
        } else {
            app = AppDriver.serve(null);
        }
        app.launch();
    }

    private void assertMembers(boolean shown) {
        // Polls for up to 5000 ms until the item's presence matches shown, reporting the current
        // menu items on failure.
        assertTrue(app.menuItems().toString(), app.waitFor(() -> app.menuItems().contains("MEMBERS CLUB") == shown, 5000));
    }

    private void assertAlert(int message) {
        String text = app.main.get().getString(message);
        assertTrue(dialogText(), app.waitFor(() -> dialogText().contains(text), 5000));
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when there is no dialog, so contains checks stay false until one
        // appears.
        return dialog == null ? "" : String.join(" ", AppDriver.texts(dialog.getWindow().getDecorView()));
    }

    private void click(int id) {
        app.main.get().findViewById(id).performClick();
        // Every click idles 300 ms so the tap's work settles before the next step reads the
        // screen.
        app.idle(300);
    }

    /**
     * Takes id and text pairs; an odd count throws at the missing text, and no idling follows
     * because setting text starts no work to wait for.
     */
    private void type(Object... idAndText) {
        for (int i = 0; i < idAndText.length; i += 2) {
            ((TextView) app.main.get().findViewById((Integer) idAndText[i])).setText((String) idAndText[i + 1]);
        }
    }
}
