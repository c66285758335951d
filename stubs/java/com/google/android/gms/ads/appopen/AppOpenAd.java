// Stand-in for the Google Mobile Ads SDK's AppOpenAd (not served by any registry): a load asks the ad server for the unit's creative;
// the ad shows it full screen until the user closes it, and a unit with none reports no fill.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class AppOpenAd {
    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {}

        public void onAdFailedToLoad(LoadAdError loadAdError) {}
    }

    private final Bitmap creative;
    private FullScreenContentCallback callback;

    private AppOpenAd(Bitmap creative) {
        this.creative = creative;
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        AdServer.load(adUnitId, request, creative -> {
            if (creative == null) callback.onAdFailedToLoad(LoadAdError.noFill());
            else callback.onAdLoaded(new AppOpenAd(creative));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * This can show the same creative again and never calls onAdFailedToShowFullScreenContent,
     * while the SDK fails a second show through that callback.
     */
    public void show(Activity activity) {
        AdServer.show(activity, creative, callback);
    }
}
