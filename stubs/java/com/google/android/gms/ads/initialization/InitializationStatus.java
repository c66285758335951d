// Stand-in for the Google Mobile Ads SDK's InitializationStatus (not served by any registry): passed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

/**
 * This is empty here; the SDK's version has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
