// Stand-in for the Google Mobile Ads SDK's AdListener (not served by any registry): banner callbacks, all optional.
package com.google.android.gms.ads;

/**
 * The SDK's AdListener also has onAdOpened, onAdClosed and onAdImpression.
 */
public abstract class AdListener {
    public void onAdClicked() {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}

    public void onAdLoaded() {}
}
