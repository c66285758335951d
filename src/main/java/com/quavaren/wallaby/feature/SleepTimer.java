/*
 * Runs a sleep timer whose state lives in SharedPreferences as two entries: a duration code and
 * the expiration time in epoch milliseconds. Selecting the feature opens a dialog. setSleepTimer
 * either stores a new deadline or zeros both entries and clears the receiver's notification.
 * getTimeRemaining and getSecondsRemaining work out the countdown from the stored deadline and the
 * current clock.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SleepTimerDialogFragment;
import com.quavaren.wallaby.SleepTimerReceiver;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SleepTimer extends EmptyFeature {

    private static final String PREFS_SLEEP_TIMER_SETTING = "com.quavaren.wallaby.SLEEP_TIMER_SETTING";
    private static final String PREFS_SLEEP_TIMER_EXPIRATION_TIME = "com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION";

    /**
     * Duration codes stored under PREFS_SLEEP_TIMER_SETTING, where 0 means off; setSleepTimer
     * turns each other code into one of the offsets below.
     */
    private static final int SLEEP_TIMER_OFF = 0;
    private static final int SLEEP_TIMER_15_MINUTES = 1;
    private static final int SLEEP_TIMER_30_MINUTES = 2;
    private static final int SLEEP_TIMER_60_MINUTES = 3;
    private static final int SLEEP_TIMER_90_MINUTES = 4;
    private static final int SLEEP_TIMER_120_MINUTES = 5;

    /**
     * Computed in int, then widened; the largest, 120 * 60 * 1000 = 7,200,000, fits easily.
     */
    private static final long MILLIS_IN_15_MINUTES = 15 * 60 * 1000;
    private static final long MILLIS_IN_30_MINUTES = 30 * 60 * 1000;
    private static final long MILLIS_IN_60_MINUTES = 60 * 60 * 1000;
    private static final long MILLIS_IN_90_MINUTES = 90 * 60 * 1000;
    private static final long MILLIS_IN_120_MINUTES = 120 * 60 * 1000;

    public SleepTimer(int id, String title, DisplayType displayType, String intent, List<String> tags, String parentId, int positionInParent, DetailDisplayType detailDisplayType, int actionBarColor, JsonObject settings) {
        super(id, title, FeatureType.SLEEP_TIMER, displayType, intent, tags, parentId, positionInParent, detailDisplayType, actionBarColor, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        fsi.showFeatureDialogFragment(this, new SleepTimerDialogFragment());
    }

    /**
     * Truncating division gives whole seconds, so 1,999 ms returns 1. Any result at or below zero,
     * including the off state, goes through setSleepTimer, so each such call rewrites the
     * preferences and clears the notification.
     */
    public static int getSecondsRemaining(Context context, SharedPreferences prefs) {
        long millisRemaining = getTimeRemaining(prefs);

        if(millisRemaining > 0) {
            return (int)(millisRemaining / 1000);
        }

        // Timer has expired. Clear out all settings.
        setSleepTimer(context, prefs, SLEEP_TIMER_OFF);

        return 0;
    }

    public static int getSetting(SharedPreferences prefs) {
        return prefs.getInt(PREFS_SLEEP_TIMER_SETTING, SLEEP_TIMER_OFF);
    }

    /**
     * When the timer is off the stored deadline is 0, so this returns a large negative number;
     * only a positive result means a running timer.
     */
    public static long getTimeRemaining(SharedPreferences prefs) {
        long millisRemaining = prefs.getLong(PREFS_SLEEP_TIMER_EXPIRATION_TIME, 0);
        long expiration = millisRemaining;
        return expiration - System.currentTimeMillis();
    }

    /**
     * A nonzero code starts a fresh deadline counted from now and replaces any running one. A code
     * outside 1 to 5 matches no case, so the deadline equals the current time and counts as
     * expired on the next read.
     */
    public static void setSleepTimer(Context context, SharedPreferences prefs, int setting) {
        if(SLEEP_TIMER_OFF == setting) {
            prefs.edit().putInt(PREFS_SLEEP_TIMER_SETTING, SLEEP_TIMER_OFF)
                    .putLong(PREFS_SLEEP_TIMER_EXPIRATION_TIME, 0)
                    .apply();

            SleepTimerReceiver.clearNotification(context);

        } else {
            long expirationTime = System.currentTimeMillis();

            switch (setting) {
                case SLEEP_TIMER_15_MINUTES:
                    expirationTime += MILLIS_IN_15_MINUTES;
                    break;
                case SLEEP_TIMER_30_MINUTES:
                    expirationTime += MILLIS_IN_30_MINUTES;
                    break;
                case SLEEP_TIMER_60_MINUTES:
                    expirationTime += MILLIS_IN_60_MINUTES;
                    break;
                case SLEEP_TIMER_90_MINUTES:
                    expirationTime += MILLIS_IN_90_MINUTES;
                    break;
                case SLEEP_TIMER_120_MINUTES:
                    expirationTime += MILLIS_IN_120_MINUTES;
                    break;
            }

            // Notification channels exist only from Android 8.0 (API 26).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SleepTimerReceiver.createNotificationChannel(context);
            }

            // Written before the broadcast so the receiver sees the new code and deadline.
            prefs.edit().putInt(PREFS_SLEEP_TIMER_SETTING, setting)
                    .putLong(PREFS_SLEEP_TIMER_EXPIRATION_TIME, expirationTime)
                    .apply();

            // Let the receiver pick up the new expiration
            context.sendBroadcast(new Intent(context, SleepTimerReceiver.class));
        }
    }

}
