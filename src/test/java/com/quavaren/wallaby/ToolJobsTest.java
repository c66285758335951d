/*
 * Tests the app's alarm clock, sleep timer, settings and weather through the launched app. serve
 * gives each test a new AppDriver and stop shuts it down. Each test opens a screen from the menu,
 * drives its bindings and dialogs, and checks the effects through Robolectric shadows: the next
 * scheduled alarm, the started activities, notification 932 and the service starts in
 * app.serviceStarts. Time moves only through app.passTime and app.fireNextAlarm.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quavaren.media.service.MediaService;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ToolJobsTest {
    /**
     * The address the "Morning Chime" sound plays from, checked as the data of the service start
     * when the alarm fires.
     */
    private static final String CHIME = "http://127.0.0.1:8765/tools/chime.mp3";
    /**
     * The Robolectric application, used for system services, preferences and activities started
     * from it.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;

    @Before
    public void serve() throws Exception {
        app = AppDriver.serve(null);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void alarmSetForATimeIsScheduledThenAndFiringPlaysTheChosenSound() {
        app.launch();
        app.openFromMenu("Alarm Clock");
        AlarmFragment alarm = app.fragment(AlarmFragment.class);
        // Two minutes ahead, with seconds and milliseconds zeroed, since the picker sets only hour
        // and minute. That is how the scheduled trigger can equal at.getTimeInMillis() exactly.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        alarm.binding.alarmTimeContainer.performClick();
        // Time picker, repeat days and sound choices all use the same "dialog" tag, so each lookup
        // finds the one shown last.
        TimePickerDialog picker = (TimePickerDialog) dialog(alarm.getChildFragmentManager(), "dialog");
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alarm.binding.alarmRepeatContainer.performClick();
        AlertDialog days = (AlertDialog) dialog(alarm.getChildFragmentManager(), "dialog");
        // Clicking all seven day items turns each one on, which the screen then shows as "Every
        // day".
        for (int day = 0; day < 7; day++) days.getListView().performItemClick(null, day, day);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alarm.binding.alarmSoundContainer.performClick();
        chooseItem(alarm.getChildFragmentManager(), "dialog", "Morning Chime");
        assertTrue(app.texts().containsAll(List.of("Every day", "Morning Chime")));

        // Without the exact-alarm permission the settings screen opens and the alarm stays off.
        alarm.binding.alarmToggleButton.setChecked(true);
        // With exact alarms not allowed, turning the toggle on starts the exact-alarm settings
        // screen.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(context).getNextStartedActivity().getAction());
        assertFalse(alarm.binding.alarmToggleButton.isChecked());
        // The Robolectric flag is static, so the permission now holds for the toggle below.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarm.binding.alarmToggleButton.setChecked(true);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        // The last entry in serviceStarts is the one the alarm itself caused.
        app.fireNextAlarm();
        Intent play = app.serviceStarts.get(app.serviceStarts.size() - 1);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(CHIME, play.getDataString());
        // The sound's name travels in the AUDIO_STREAM_INFO bundle.
        assertEquals("Morning Chime", play.getBundleExtra("com.quavaren.media.AUDIO_STREAM_INFO").getString("name"));
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), opened.getComponent().getClassName());
        // CLEAR_TOP means the intro activity opens above the app's existing stack rather than on
        // top of another copy.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The app reads "now" from java.util.Calendar (the host's clock), so the repeat lands on a repeat day ahead.
        assertNotNull("the next repeat is scheduled", alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aOneTimeAlarmTurnsItselfOffWhenItHasFired() {
        // Granted first, so the toggle schedules the alarm rather than opening the settings
        // screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.launch();
        app.openFromMenu("Alarm Clock");
        AlarmFragment alarm = app.fragment(AlarmFragment.class);
        alarm.binding.alarmToggleButton.setChecked(true);
        assertTrue(alarm._alarmManager.isAlarmEnabled());
        app.fireNextAlarm();
        // Nothing left scheduled after it fires: no repeat days were chosen.
        assertNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // A new instance reads the stored state, so the off state has been saved, not just shown
        // on screen.
        assertFalse(new com.quavaren.wallaby.AlarmManager(context).isAlarmEnabled());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        app.launch();
        // Option 1 starts the timer. The text reads 15 minutes, or 14 once any time has passed,
        // since remaining minutes are truncated.
        startSleepTimer(1);
        assertTrue(notificationText().matches("1[45] minutes remaining"));
        // After 14 of the 15 minutes, what remains is just under a minute.
        app.passTime(14 * 60_000L);
        assertFalse(stopped());
        assertEquals("Less than a minute remaining", notificationText());
        // The extra 100 ms takes the timer past its end.
        app.passTime(60_000L + 100);
        assertTrue(stopped());
        // The timer's notification goes away once playback stops.
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(932));
    }

    @Test
    public void sleepTimerCancelledFromItsNotificationKeepsPlaying() throws Exception {
        app.launch();
        // Option 2. One minute later the dialog shows 28 or 29 minutes, so this option is 30
        // minutes.
        startSleepTimer(2);
        app.passTime(60_000L);
        // Tapping the timer's notification opens SleepTimerActivity. The activity is built from
        // that intent below, since started activities do not run by themselves.
        app.tapNotification(932, -1);
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(SleepTimerActivity.class.getName(), open.getComponent().getClassName());
        SleepTimerActivity activity = Robolectric.buildActivity(SleepTimerActivity.class, open).setup().get();
        app.idle(100);
        // Whole minutes, truncated: 29 once any moment has passed beyond the minute.
        assertTrue(AppDriver.texts(dialog(activity.getSupportFragmentManager(), "sleep timer dialog").getWindow().getDecorView())
                .stream().anyMatch(t -> t.matches("2[89] minutes remaining")));

        // This tap on notification 932 cancels the timer: the notification goes away.
        app.tapNotification(932, 0);
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(932));
        // Longer than the whole timer, yet no stop reaches the media service.
        app.passTime(31 * 60_000L);
        assertFalse(stopped());
    }

    @Test
    public void changingASettingStoresItAndBroadcastsTheChange() {
        MainActivity main = app.launch();
        List<Intent> heard = new ArrayList<>();
        // Records every setting-change broadcast the receiver gets, so the latest one sits at the
        // end of heard.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(context, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        });
        app.openFromMenu("Settings");
        AppSettingsFragment settings = app.fragment(AppSettingsFragment.class);
        List<AppSettingsCommon.SettingType> rows = settings._feature.getSettingsList(main);
        assertTrue(rows.containsAll(List.of(AppSettingsCommon.SettingType.WEATHER, AppSettingsCommon.SettingType.WEATHER_UNIT,
                AppSettingsCommon.SettingType.AUTOSTART, AppSettingsCommon.SettingType.PLAYBACK_QUALITY)));
        // The privacy row is expected as the last one.
        assertEquals("a Google Analytics api adds the privacy row", AppSettingsCommon.SettingType.GOOGLE_PRIVACY, rows.get(rows.size() - 1));

        // One click on the autostart switch turns autostart off, the stored preference changes and
        // a broadcast goes out.
        row(settings, AppSettingsCommon.SettingType.AUTOSTART).findViewById(R.id.setting_switch).performClick();
        app.idle(100);
        assertFalse(AudioPlayer.isAutostartAllowed(context.getSharedPreferences("settings", Context.MODE_PRIVATE)));
        assertEquals("vnd.quavaren.wbsetting/autostart", heard.get(heard.size() - 1).getType());
        assertEquals("wbsetting:off", heard.get(heard.size() - 1).getDataString());

        ListView list = settings.binding.appSettingsList;
        // The position is used both as the position and as the id of the click.
        int quality = settings._adapter.getPosition(AppSettingsCommon.SettingType.PLAYBACK_QUALITY);
        list.performItemClick(row(settings, AppSettingsCommon.SettingType.PLAYBACK_QUALITY), quality, quality);
        app.idle(100);
        // Option 2 of the playback quality list stores LOW.
        chooseItem(settings.getChildFragmentManager(), "list", settings._playbackQualityOptions[2]);
        assertEquals(AudioPlayer.StreamQuality.LOW, AudioPlayer.getStreamQuality(context.getSharedPreferences("settings", Context.MODE_PRIVATE)));
        assertEquals("wbsetting:LOW", heard.get(heard.size() - 1).getDataString());

        settings.binding.appSettingsCreatedBy.performClick();
        // The created-by link starts a chooser for a result. The mail intent travels inside it as
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings.requireActivity()).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@localhost", mail.getDataString());
    }

    @Test
    public void weatherTurnedOnFromTheMenuShowsOnInTheOpenSettings() {
        MainActivity main = app.launch();
        app.openFromMenu("Settings");
        AppSettingsFragment settings = app.fragment(AppSettingsFragment.class);
        // Weather is turned off in settings first, so the menu's tap below turns it back on.
        row(settings, AppSettingsCommon.SettingType.WEATHER).findViewById(R.id.setting_switch).performClick();
        app.idle(100);
        // The menu's weather, turned back on there, broadcasts the change to the settings screen behind it.
        main._drawerLayout.openDrawer(GravityCompat.START, false);
        app.tap("Show local weather");
        CompoundButton weather = row(settings, AppSettingsCommon.SettingType.WEATHER).findViewById(R.id.setting_switch);
        assertTrue("the open settings show weather on", weather.isChecked());
    }

    @Test
    public void weatherShowsTheServedTemperatureInTheChosenUnit() {
        // Granted before launch, so the weather view can ask for the location.
        app.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = app.launch();
        main._drawerLayout.openDrawer(GravityCompat.START, false);
        app.passTime(200);
        // The location fix comes after the drawer has opened and time has passed.
        app.location(40.71, -74.0);
        assertTrue(app.waitFor(() -> app.texts().contains("81°F"), 5000));
        assertTrue(app.texts().contains("NEW YORK"));

        main._drawerLayout.closeDrawer(GravityCompat.START, false);
        app.openFromMenu("Settings");
        AppSettingsFragment settings = app.fragment(AppSettingsFragment.class);
        row(settings, AppSettingsCommon.SettingType.WEATHER_UNIT).findViewById(R.id.weather_unit_celsius).performClick();
        app.idle(100);
        // The same served temperature in Celsius: 81 °F gives (81 − 32) × 5 / 9 ≈ 27.2, shown as
        // 27.
        assertEquals("27°C", app.fragment(WeatherFragment.class)._temperature.getText().toString());
    }

    private android.view.View row(AppSettingsFragment settings, AppSettingsCommon.SettingType type) {
        ListView list = settings.binding.appSettingsList;
        // Scrolling to the row lays it out. getChildAt counts only visible rows, so the child
        // index is the position minus the first visible position; with the list at 3 and the row
        // at 5, that is child 2.
        list.setSelection(settings._adapter.getPosition(type));
        app.idle(100);
        return list.getChildAt(settings._adapter.getPosition(type) - list.getFirstVisiblePosition());
    }

    private void startSleepTimer(int option) {
        app.openFromMenu("Sleep Timer");
        // The option is used as both the position and the id of the click.
        app.fragment(SleepTimerDialogFragment.class)._listView.performItemClick(null, option, option);
        app.idle(100);
    }

    private String notificationText() {
        // Reads notification 932's content text through its shadow. It throws if that notification
        // is gone.
        return shadowOf(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(932)).getContentText().toString();
    }

    private boolean stopped() {
        // Looks through every start of this test, so a stop sent at any point counts.
        for (Intent intent : app.serviceStarts) {
            if ("com.quavaren.media.service.ACTION_STOP".equals(intent.getAction())
                    && MediaService.class.getName().equals(intent.getComponent().getClassName())) return true;
        }
        return false;
    }

    private Dialog dialog(FragmentManager manager, String tag) {
        app.idle(100);
        // Lets a newly shown dialog fragment attach before it is looked up.
        return ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    private void chooseItem(FragmentManager manager, String tag, String name) {
        ListView items = ((AlertDialog) dialog(manager, tag)).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // The loop does not stop at a match, so every item whose text equals the name gets
            // clicked.
            if (name.equals(items.getItemAtPosition(i).toString())) items.performItemClick(null, i, i);
        }
        app.idle(100);
    }
}
