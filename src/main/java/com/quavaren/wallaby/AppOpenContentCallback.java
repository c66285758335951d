/*
 * Reacts to the full-screen events of a loaded app open ad. When the ad is dismissed or fails to
 * show, it clears the manager's active flag, tells the activity the splash step is over and runs
 * each queued completion runnable; a successful show is only logged. It reaches the shared
 * SplashAdManager state through the load callback that created it.
 */
package com.quavaren.wallaby;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.util.Iterator;

class AppOpenContentCallback extends FullScreenContentCallback {
   public final AppOpenLoadCallback loadCallback;
   public AppOpenContentCallback(@NonNull AppOpenLoadCallback loadCallback) {
      this.loadCallback = loadCallback;
   }

   @Override
   public void onAdDismissedFullScreenContent() {
      Log.d("SplashAdManager","onAdDismissedFullScreenContent");
      // Cleared before the completion runnables run, so any of them that reads active sees the
      // splash as finished.
      loadCallback.manager.active = false;
      MainCommonActivity activity = loadCallback.manager.activity;
      activity.onSplashAdComplete();
      for (Iterator<Runnable> iterator = loadCallback.manager.onCompleteRunnables.iterator();
           iterator.hasNext(); ) {
         Runnable runnable = iterator.next();
         runnable.run();
      }
   }

   @Override
   public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
      Log.d("SplashAdManager","onAdFailedToShowFullScreenContent: " + adError.getCode() +
         " - " + adError.getMessage());
      // A show failure takes the same completion path as a dismissal, so the activity is released
      // either way.
      loadCallback.manager.active = false;
      MainCommonActivity activity = loadCallback.manager.activity;
      activity.onSplashAdComplete();
      for (Iterator<Runnable> iterator = loadCallback.manager.onCompleteRunnables.iterator();
           iterator.hasNext();) {
         Runnable runnable = iterator.next();
         runnable.run();
      }
   }

   @Override
   public void onAdShowedFullScreenContent() {
      Log.d("SplashAdManager","onAdShowedFullScreenContent");
   }
}
