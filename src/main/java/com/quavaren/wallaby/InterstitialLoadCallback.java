/*
 * Receives the result of loading an interstitial ad for a SplashAdManager. A failed load drops the
 * manager's interstitial reference and then ends the splash: active is cleared, the activity is
 * told and the completion runnables run. A loaded ad is stored on the manager, wired to an
 * InterstitialContentCallback and shown on the manager's activity.
 */
package com.quavaren.wallaby;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Iterator;

class InterstitialLoadCallback extends InterstitialAdLoadCallback {
   public final SplashAdManager manager;
   public InterstitialLoadCallback(@NonNull SplashAdManager manager) {
      this.manager = manager;
   }

   @Override
   public void onAdFailedToLoad(@NonNull LoadAdError adError) {
      Log.d("SplashAdManager","onAdFailedToLoad: " + adError.getCode() +
         " - " + adError.getMessage());
      // After a failed load the manager holds no interstitial.
      manager.interstitialAd = null;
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
   public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
      Log.d("SplashAdManager", "onAdLoaded");
      manager.interstitialAd = interstitialAd;
      InterstitialContentCallback contentCallback = new InterstitialContentCallback(this);
      // Set before show, so the dismiss and show-failure events are caught.
      interstitialAd.setFullScreenContentCallback(contentCallback);
      interstitialAd.show(manager.activity);
   }
}
