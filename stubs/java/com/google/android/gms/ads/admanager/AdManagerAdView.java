// Stand-in for the Google Mobile Ads SDK's AdManagerAdView (not served by any registry): a banner view that asks the ad server for its
// unit's creative and shows it, or reports no fill.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public final class AdManagerAdView extends FrameLayout {
    private AdListener adListener;
    private String adUnitId;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Sizes are ignored here, unlike the SDK, which serves a creative of one of them.
     */
    public void setAdSizes(AdSize... adSizes) {}

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // The answer comes after destroy() only to be dropped.
    public void loadAd(AdManagerAdRequest request) {
        AdServer.load(adUnitId, request, creative -> {
            if (adListener == null) return;
            if (creative == null) {
                adListener.onAdFailedToLoad(LoadAdError.noFill());
                return;
            }
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(creative);
            removeAllViews();
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            adListener.onAdLoaded();
        });
    }

    /**
     * These are empty here, unlike the SDK, which pauses and resumes the ad's processing.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() {
        adListener = null;
    }
}
