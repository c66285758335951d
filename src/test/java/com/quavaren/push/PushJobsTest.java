/*
 * Tests the push features end to end: AppDriver serves the app against a local hub stub, and each
 * test checks what reaches that hub. Tests that need a registered device call start(), which sets
 * the app and hub fields. stop() tears the app down after every test. Work triggered by Firebase
 * callbacks and the UI finishes later, so each check polls with waitFor. Events sent on a delay
 * and registration retries are reached by letting the driver's time pass. The retry test builds
 * its app by hand, because its server must be down when the token arrives.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;
import com.quavaren.stubs.PushHubService;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.IntroActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

// WorkManager reads the device's clock, so its delays and backoffs pass as the driver lets time pass.
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class PushJobsTest {
    /**
     * Stays null until a test serves the app, so stop() has to check it.
     */
    private AppDriver app;
    private PushHubService hub;

    @After
    public void stop() {
        // A test that fails before serving leaves app null, and stop() must not throw in that
        // case.
        if (app != null) app.stop();
    }

    @Test
    public void newTokenRegistersTheDevice() throws Exception {
        // start() only returns once the hub holds a device, so the lookup below cannot come back
        // empty.
        start();
        // The hub keys its devices by the id the push client reports, not by the token.
        JsonObject device = hub.devices.get(Jacapush.getInstance().getDeviceId());
        assertEquals("tok-1", device.get("token").getAsString());
        assertEquals("com.quavaren.intown", device.get("app_id").getAsString());
        assertEquals("android", device.get("platform").getAsString());
    }

    @Test
    public void topicsAreListedAndAChoiceReachesTheHub() throws Exception {
        start();
        app.openFromMenu("App Settings");
        AppSettingsFragment settings = (AppSettingsFragment) app.main.get().getSupportFragmentManager().findFragmentById(R.id.main_fullscreen_content);
        // Push subscriptions become showable later, so this polls for up to 5 s.
        assertTrue(app.waitFor(settings::canShowPushSubscriptions, 5000));
        // the Topics row comes when the user switches the notifications on
        SwitchMaterial notifications = find(app.main.get().getWindow().getDecorView(), SwitchMaterial.class);
        // Turning the switch off and then on guarantees a real change, so its listener fires even
        // if the switch started checked.
        notifications.setChecked(false);
        notifications.setChecked(true);
        app.idle(300);
        assertTrue(app.texts().toString(), app.texts().contains("Topics"));
        // The id argument narrows the search to the settings list and skips any other ListView in
        // the window.
        ListView list = find(app.main.get().getWindow().getDecorView(), ListView.class, R.id.app_settings_list);
        // Uses the child index as the click position, which matches the adapter position while the
        // list shows its first row at the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains("Topics")) list.performItemClick(list.getChildAt(i), i, i);
        }
        app.idle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // listed by topic name (contests, news, traffic), not in the hub's order
        assertEquals(List.of("Contests", "Breaking News", "Traffic"), AppDriver.texts(dialog.getListView()));
        // Index 2 is "Traffic" in the order asserted above.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String device = Jacapush.getInstance().getDeviceId();
        // getOrDefault with an empty map avoids a null lookup while the hub has no entry yet for
        // this device.
        assertTrue(app.waitFor(() -> Boolean.TRUE.equals(hub.subscriptions.getOrDefault(device, Map.of()).get("traffic")), 10000));
        // Only the chosen topic is recorded; topics left unticked are absent, not false.
        assertEquals(Map.of("traffic", true), hub.subscriptions.get(device));
    }

    @Test
    public void aMessageIsShownAndItsTapOpensItsLinkInTheApp() throws Exception {
        start();
        // Granting POST_NOTIFICATIONS lets the app post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A data-only message; media_url points at the local server, so the app can fetch the
        // picture from there.
        app.service(MessagingService.class).onMessageReceived(new RemoteMessage.Builder("hub").setData(Map.of("message_id", "m1",
                "body", "Concert tonight", "link_url", "jav4-intown://650", "media_url", "http://127.0.0.1:8765/push-media/concert.png")).build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(app.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10000));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Concert tonight", notification.extras.getString(Notification.EXTRA_TEXT));
        // A picture in the extras shows that the media image was fetched and attached.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // Two minutes of device time let the delayed "Received" report go out to the hub.
        app.passTime(120000);
        assertTrue(app.waitFor(() -> events().contains("m1 Received"), 5000));

        // Robolectric records started activities without running them, so the chain is replayed by
        // hand: notification trampoline, then IntroActivity, then the running main activity.
        Activity trampoline = Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        Activity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(trampoline).getNextStartedActivity()).setup().get();
        app.main.newIntent(shadowOf(intro).getNextStartedActivity());
        app.idle(500);
        // The message's link ends up showing the App Settings feature.
        assertTrue(app.main.get()._currentFeature instanceof AppSettings);
        app.passTime(120000);
        assertTrue(app.waitFor(() -> events().contains("m1 Clicked"), 5000));
    }

    @Test
    public void aFailingHubIsRetried() throws Exception {
        // start() is not used here, because the hub must be unreachable when the token arrives.
        app = AppDriver.serve(null);
        hub = app.server.service(PushHubService.class);
        app.launch();
        // The server is stopped first, so the first registration attempt fails.
        app.server.stop();
        app.service(MessagingService.class).onNewToken("tok-2");
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // One run attempt while the work is ENQUEUED again means the attempt failed and a retry is
        // waiting.
        assertTrue(app.waitFor(() -> info(work).getRunAttemptCount() == 1 && info(work).getState() == WorkInfo.State.ENQUEUED, 10000));
        app.server.start();
        // 30 s is not enough for the retry, but 61 s in total is, so the backoff falls between
        // those two points.
        app.passTime(30000);
        assertTrue(hub.devices.isEmpty());
        app.passTime(31000);
        assertTrue(app.waitFor(() -> !hub.devices.isEmpty(), 10000));
        assertTrue(app.waitFor(() -> info(work).getState() == WorkInfo.State.SUCCEEDED, 5000));
    }

    /**
     * Returns the first WorkInfo of the unique registration work. get() blocks on the future, and
     * its checked exceptions are wrapped so lambdas can call this.
     */
    private static WorkInfo info(WorkManager work) {
        try {
            return work.getWorkInfosForUniqueWork("com.quavaren.push.REGISTER_WORK").get().get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app and delivers a push token as Firebase does; the hub has the device and its topics then. */
    private void start() throws Exception {
        app = AppDriver.serve(null);
        hub = app.server.service(PushHubService.class);
        app.launch();
        app.service(MessagingService.class).onNewToken("tok-1");
        // Waits for both the device registration and the first topic sync, because the topics test
        // needs the topic list.
        assertTrue(app.waitFor(() -> !hub.devices.isEmpty() && Jacapush.getInstance().getLastTopicSync().getValue() != null, 10000));
    }

    /**
     * Flattens hub events into lines such as "m1 Received\n" so tests can check for them with
     * contains().
     */
    private String events() {
        StringBuilder out = new StringBuilder();
        for (JsonObject e : hub.events) out.append(e.get("message_id").getAsString()).append(' ').append(e.get("event").getAsString()).append('\n');
        return out.toString();
    }

    /**
     * Depth-first search that returns the first view of the type, and of id[0] when an id is
     * given; it returns null if nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, int... id) {
        if (type.isInstance(view) && (id.length == 0 || view.getId() == id[0])) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
