/*
 * Drives the sleep timer through repeated exact alarms that broadcast back to this same receiver.
 * Each run reads the timer setting; if it is off, or was just cancelled from the notification, the
 * alarm and the notification are removed. While time remains it schedules the next run at most one
 * minute ahead and posts an ongoing notification showing the minutes left, with a cancel action
 * and a tap target that opens SleepTimerActivity. When the remainder reaches about zero it clears
 * the setting, stops MediaService and removes the notification.
 */
package com.quavaren.wallaby;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.feature.SleepTimer;

public class SleepTimerReceiver extends BroadcastReceiver {
   /**
    * Uses the same notification id that onReceive posts under.
    */
   public static void clearNotification(@NonNull Context context) {
      NotificationManagerCompat.from(context).cancel(932);
   }

   /**
    * Creates the channel the ongoing notification is posted to; calling it again with the same id
    * does not add a second channel.
    */
   public static void createNotificationChannel(@NonNull Context context) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
         String name = context.getString(R.string.sleep_timer_notification_channel_name);
         String description = context.getString(R.string.sleep_timer_notification_channel_description);
         int importance = NotificationManager.IMPORTANCE_DEFAULT;
         NotificationChannel channel = new NotificationChannel(context.getString(R.string.sleep_timer_notification_channel_id), name, importance);
         channel.setDescription(description);
         // Register the channel with the system
         notificationManager.createNotificationChannel(channel);
      }
   }

   @Override
   public void onReceive(@NonNull Context context, @NonNull Intent intent) {
      SharedPreferences mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      // Same component, no action and request code 0 as the alarm set below, so cancelling this
      // PendingIntent cancels an alarm set on an earlier run.
      Intent notifierIntent = new Intent(context, SleepTimerReceiver.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notifierIntent, flags());

      // The notification's cancel action arrives with this action; it switches the timer off, and
      // the check below then removes the alarm and the notification.
      if ("com.quavaren.wallaby.ACTION_CANCEL".equals(intent.getAction())) {
         SleepTimer.setSleepTimer(context, mainSharedPreferences, 0);
      }

      int sleepTimerOption = SleepTimer.getSetting(mainSharedPreferences);
      if (sleepTimerOption == 0) {
         if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
         }
         clearNotification(context);
         return;
      }

      long timeRemaining = SleepTimer.getTimeRemaining(mainSharedPreferences);
      // More than 100 ms left keeps the timer running; a smaller remainder goes to the stop
      // branch.
      if (timeRemaining > 100) {
         long nextNotifyTime;
         // The next run lands at the end or one minute ahead, whichever is sooner: 150000 ms left
         // schedules 60000 ms, and 30000 ms left schedules 30000 ms.
         if (timeRemaining < 60000) {
            nextNotifyTime = timeRemaining;
         }
         else {
            nextNotifyTime = 60000;
         }

         if (alarmManager != null) {
            // RTC_WAKEUP is measured against wall-clock time and wakes the device, so the stop can
            // happen while it sleeps.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nextNotifyTime, pendingIntent);
         }

         // Request code 0 again, but the action makes this a separate PendingIntent from the
         // alarm's one, since intent matching compares actions.
         notifierIntent = new Intent(context, SleepTimerReceiver.class)
            .setAction("com.quavaren.wallaby.ACTION_CANCEL");
         pendingIntent = PendingIntent.getBroadcast(context, 0, notifierIntent, flags());

         NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.sleep_timer_notification_channel_id))
            .setContentTitle(context.getString(R.string.sleep_timer_notification_title))
            .setSmallIcon(R.drawable.ic_sleep_notification_icon_vector)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sleep_notification_icon))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setShowWhen(false);

         PendingIntent content = PendingIntent.getActivity(context, 0,
            new Intent(context, SleepTimerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
            flags());
         builder.setContentIntent(content);
         builder.addAction(R.drawable.ic_close_black_24dp, context.getString(android.R.string.cancel), pendingIntent);
         // Whole minutes, truncated: 150000 ms shows 2 minutes, and exactly 60000 ms falls to the
         // under-one-minute text.
         if (timeRemaining > 60000) {
            builder.setContentText(context.getString(R.string.sleep_timer_minutes_remaining,
               timeRemaining / 60000));
         }
         else { // under one minute remaining
            builder.setContentText(context.getString(R.string.sleep_timer_less_than_one_minute));
         }
         Notification notification = builder.build();
         NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
         notificationManagerCompat.notify(932, notification);
      }
      else if (timeRemaining > -2000) {
         // Time to stop playback
         SleepTimer.setSleepTimer(context, mainSharedPreferences, 0);
         // Runs for remainders from just above -2000 up to 100 ms, which lets an alarm that fires
         // slightly late still stop playback; the setting was reset first, so a later broadcast
         // takes the off path.
         MediaService.stop(context);
         clearNotification(context);
      }
      else {
         // A deadline more than two seconds past only removes the notification and leaves playback
         // alone.
         clearNotification(context);
      }
   }

   /**
    * Apps targeting recent Android releases must declare mutability on PendingIntents;
    * FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new intent's extras.
    */
   private static int flags() {
      return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
   }
}
