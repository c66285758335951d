/*
 * Reacts to the full-screen events of a loaded interstitial ad. When the ad is dismissed or fails
 * to show, it clears the manager's active flag, tells the activity that the splash step is over
 * and runs each completion runnable in list order; a successful show is only logged. All shared
 * state is read through the load callback that created it.
 */
package com.quavaren.wallaby;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.util.Iterator;

class InterstitialContentCallback extends FullScreenContentCallback {
   public final InterstitialLoadCallback loadCallback;
   public InterstitialContentCallback(@NonNull InterstitialLoadCallback loadCallback) {
      this.loadCallback = loadCallback;
   }

   @Override
   public void onAdDismissedFullScreenContent() {
      Log.d("SplashAdManager","onAdDismissedFullScreenContent");
      // Cleared first, so completion runnables that check active already see the splash as ended.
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
      // A show failure releases the activity through the same steps as a dismissal.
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
   public void onAdShowedFullScreenContent() {
      Log.d("SplashAdManager","onAdShowedFullScreenContent");
   }
}
