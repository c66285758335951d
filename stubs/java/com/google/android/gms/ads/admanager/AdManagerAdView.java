// Stand-in for the Google Mobile Ads SDK's AdManagerAdView (not served by any registry): a banner view that loads nothing and reports no
// fill; it keeps its ad unit and last request, so a test can read what the app asked for.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public final class AdManagerAdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;
    private AdManagerAdRequest lastRequest;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {}

    public AdManagerAdRequest getLastRequest() {
        return lastRequest;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // Like a load, the result arrives later on the main thread.
    public void loadAd(AdManagerAdRequest request) {
        lastRequest = request;
        handler.post(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
