/*
 * Receives the result of loading an app open ad for a SplashAdManager. A failed load ends the
 * splash at once, the same way a dismissed ad does: active is cleared, the activity is told and
 * the completion runnables run. A loaded ad is stored on the manager, given an
 * AppOpenContentCallback that ends the splash later, and shown on the manager's activity.
 */
package com.quavaren.wallaby;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Iterator;

class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {
   public final SplashAdManager manager;
   public AppOpenLoadCallback(@NonNull SplashAdManager manager) {
      this.manager = manager;
   }

   @Override
   public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
      Log.d("SplashAdManager","onAdFailedToLoad: " + loadAdError.getMessage());
      manager.active = false;
      MainCommonActivity activity = manager.activity;
      activity.onSplashAdComplete();
      for (Iterator<Runnable> iterator = manager.onCompleteRunnables.iterator();
           iterator.hasNext();) {
         Runnable runnable = iterator.next();
         runnable.run();
      }
   }

   @Override
   public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
      Log.d("SplashAdManager","onAdLoaded");
      manager.appOpenAd = appOpenAd;
      AppOpenContentCallback contentCallback = new AppOpenContentCallback(this);
      // The content callback is attached before show, so dismiss and show-failure events reach it.
      appOpenAd.setFullScreenContentCallback(contentCallback);
      appOpenAd.show(manager.activity);
   }
}
