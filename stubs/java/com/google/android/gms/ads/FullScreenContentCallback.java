// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (not served by any registry): app-open and interstitial display callbacks.
package com.google.android.gms.ads;

/**
 * The SDK's version also has onAdImpression and onAdClicked.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdShowedFullScreenContent() {}
}
