// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (not served by any registry): the MobileAds.initialize callback.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
