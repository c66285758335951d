/*
 * Handles the scheduled alarm broadcast: it holds the CPU awake briefly and lets AlarmManager
 * schedule the next occurrence or switch off. It then plays the chosen sound and brings the app's
 * launch activity to the front. Nothing happens when the app has no launch intent. Playback is
 * skipped in car mode or when no sound name is saved.
 */
package com.quavaren.wallaby;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;

import com.quavaren.media.service.MediaServiceController;
import com.quavaren.wallaby.data.AlarmAudio;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent;
        try {
            activityIntent = context.getPackageManager().getLaunchIntentForPackage(
                    context.getPackageName());
        } catch (Exception ignored) {
            activityIntent = null;
        }

        if (activityIntent == null) {
            return;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Kept in a static field so the lock outlives this call; the 30-second timeout
            // releases it even if nothing else does.
            AlarmWakeLock.__wakeLock = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
                    AlarmWakeLock.class.getSimpleName());
            AlarmWakeLock.__wakeLock.acquire(30 * 1000L /*30 Seconds*/);
        }
        AlarmManager manager = new AlarmManager(context);
        // Read before updateAfterAlarm, which may switch the alarm off.
        AlarmAudio audio = manager.getSound();
        manager.updateAfterAlarm();
        if (audio != null && audio.name != null) {
            // Do not play in car mode.
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
                MediaServiceController.PlayCommandBuilder playCommandBuilder =
                        new MediaServiceController.PlayCommandBuilder(Uri.parse(audio.link), audio.name);
                if (audio.isStream) {
                    // Streams start as type 0 with their id; other sources use type 1.
                    playCommandBuilder.streamType(0)
                            .id(audio.id);
                } else {
                    playCommandBuilder.streamType(1);
                }
                playCommandBuilder.execute(context);

                // CLEAR_TOP removes activities above an existing instance of the launch activity
                // instead of stacking a new one.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(activityIntent);
            }
        }
    }

    public static class AlarmWakeLock {
        public static PowerManager.WakeLock __wakeLock;
    }
}
