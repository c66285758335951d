/*
 * Keeps one repeating wake-up alarm: hour, minute, sound, an on flag and seven weekday flags, all
 * persisted in the "alarmprefs" preferences and loaded back in the constructor. Every setter
 * writes through to preferences and, while the alarm is on, calls setAlarmEnabled(true) again.
 * That call computes the next trigger with getNextAlarm and schedules one exact system alarm that
 * fires AlarmReceiver. Because the same PendingIntent is reused, each scheduling replaces the
 * previous one instead of adding another. AlarmReceiver calls updateAfterAlarm after each fire to
 * arm the next occurrence.
 */
package com.quavaren.wallaby;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseBooleanArray;

import com.quavaren.wallaby.data.AlarmAudio;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManager {
    /**
     * Index 0 is Sunday through 6 Saturday, matching Calendar.DAY_OF_WEEK minus one; saved as
     * preferences d0 to d6.
     */
    public final SparseBooleanArray _alarmActiveDays;
    public final android.app.AlarmManager _alarmManager;
    public final SharedPreferences _sharedPreferences;
    public final PendingIntent _alarmIntent;
    public final Context context;

    public boolean _isAlarmOn = false;
    /**
     * 24-hour clock, 0 to 23; defaults to 6:00 when nothing is saved.
     */
    public int _alarmHour;
    public int _alarmMinutes;
    public AlarmAudio _sound;

    public AlarmManager(Context context) {
        this.context = context;
        _alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        _sharedPreferences = context.getSharedPreferences("alarmprefs", 0);
        _isAlarmOn = _sharedPreferences.getBoolean("on", false);
        _alarmHour = _sharedPreferences.getInt("hours", 6);
        _alarmMinutes = _sharedPreferences.getInt("minutes", 0);
        try {
            // Stays null when no sound can be read, which keeps setAlarmEnabled from marking the
            // alarm as on.
            _sound = new AlarmAudio(new JSONObject(_sharedPreferences.getString("sound", "")));
        } catch (JSONException e) {
            // The saved sound is missing or unreadable.
            _sharedPreferences.edit().remove("sound").apply();
        }

        _alarmActiveDays = new SparseBooleanArray(7);
        for (int i = 0; i < 7; i++) {
            _alarmActiveDays.put(i, _sharedPreferences.getBoolean("d"+i, false));
        }

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent in every instance,
        // so a new instance can cancel or replace an alarm set by an earlier one.
        _alarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    public int getAlarmHour() {
        return _alarmHour;
    }

    public int getAlarmMinutes() {
        return _alarmMinutes;
    }

    /**
     * Converts to 12-hour form: hour 0 becomes 12 am, 12 stays 12 pm, and 18 with 5 minutes
     * becomes 6:05 pm.
     */
    public String getAlarmTimeString() {
        if (_alarmHour == 0) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "am");
        } else if (_alarmHour == 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "pm");
        } else if (_alarmHour > 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour - 12,
                    _alarmMinutes, "pm");
        } else {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour, _alarmMinutes, "am");
        }
    }

    /**
     * Searches from today through Saturday, then wraps from Sunday up to and including today next
     * week; with no active days it falls back to the next occurrence of the time today or
     * tomorrow.
     */
    public Calendar getNextAlarm() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);

        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        for (int dayOfWeek = day; dayOfWeek < 7; dayOfWeek++) {
            // Today qualifies only if the alarm time is still strictly ahead of the current
            // minute.
            if (_alarmActiveDays.get(dayOfWeek) &&
                    (dayOfWeek != day || _alarmHour > hour ||
                            (_alarmHour == hour && _alarmMinutes > minutes))) {
                c.add(Calendar.DAY_OF_MONTH, dayOfWeek - day);
                c.set(Calendar.HOUR_OF_DAY, _alarmHour);
                c.set(Calendar.MINUTE, _alarmMinutes);
                return c;
            }
        }

        for (int dayOfWeek = 0; dayOfWeek <= day; dayOfWeek++) {
            if (_alarmActiveDays.get(dayOfWeek)) {
                // Example: on Wednesday (3) with only Monday (1) active, this adds 1 + 7 - 3 = 5
                // days; if only today is active and its time has passed, it adds 7.
                c.add(Calendar.DAY_OF_MONTH, dayOfWeek + 7 - day);
                c.set(Calendar.HOUR_OF_DAY, _alarmHour);
                c.set(Calendar.MINUTE, _alarmMinutes);
                return c;
            }
        }

        c.set(Calendar.HOUR_OF_DAY, _alarmHour);
        c.set(Calendar.MINUTE, _alarmMinutes);
        // A time equal to the current minute counts as passed, because seconds were zeroed and the
        // trigger would otherwise fall now.
        if (_alarmHour < hour || (_alarmHour == hour && _alarmMinutes <= minutes)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c;
    }

    public AlarmAudio getSound() {
        return _sound;
    }

    public boolean isAlarmActiveOnDay(int dayOfWeek) {
        return _alarmActiveDays.get(dayOfWeek);
    }

    public boolean isAlarmEnabled() {
        return _isAlarmOn;
    }

    public void setAlarmActiveDays(List<Integer> activeDays) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        for (int i = 0; i < 7; i++) {
            boolean active = activeDays.contains(i);
            _alarmActiveDays.put(i, active);
            editor.putBoolean("d" + i, active);
        }

        editor.apply();

        // Re-arming recomputes the next trigger so the pending alarm follows the new days.
        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    public boolean setAlarmEnabled(boolean on) {
        // The alarm counts as on only while a sound is set.
        _isAlarmOn = on && _sound != null;
        PendingIntent alarmIntent = _alarmIntent;
        SharedPreferences sharedPreferences = _sharedPreferences;
        android.app.AlarmManager alarmManager = _alarmManager;
        if (on) {
            // From Android 12, exact alarms need the user's permission; without it the settings
            // screen is opened, the alarm stays off, and false is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !alarmManager.canScheduleExactAlarms()) {
                _isAlarmOn = false;
                Uri uri = Uri.parse("package:" + context.getPackageName());
                context.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri));
                return false;
            } else {
                sharedPreferences.edit().putBoolean("on", true).apply();
                // RTC_WAKEUP wakes the device at the wall-clock time from getNextAlarm.
                alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, getNextAlarm().getTimeInMillis(), alarmIntent);
            }
        } else {
            sharedPreferences.edit().putBoolean("on", false).apply();
            // Cancelling the shared PendingIntent removes whatever trigger is pending.
            alarmManager.cancel(alarmIntent);
        }

        return on;
    }

    public void setAlarmTime(int hours, int minutes) {
        _alarmHour = hours;
        _alarmMinutes = minutes;
        _sharedPreferences.edit()
                .putInt("hours", hours)
                .putInt("minutes", minutes)
                .apply();

        // Re-arms so the pending alarm moves to the new time.
        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    public void setSound(AlarmAudio sound) {
        _sound = sound;
        try {
            // Stored as JSON text, the form the constructor parses back into an AlarmAudio.
            _sharedPreferences.edit().putString("sound", _sound.toJson().toString()).apply();
        } catch (JSONException ex) {
        }
    }

    /**
     * Any active weekday re-arms the alarm for its next occurrence; with none set, the alarm was
     * one-off and is switched off.
     */
    public void updateAfterAlarm() {
        for (int i = 0; i < 7; i++) {
            if (_alarmActiveDays.get(i)) {
                setAlarmEnabled(true);
                return;
            }
        }
        setAlarmEnabled(false);
    }

}
