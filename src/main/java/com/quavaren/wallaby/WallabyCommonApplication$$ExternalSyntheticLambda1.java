package com.quavaren.wallaby;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * The MobileAds.initialize callback; ads load on their own once the SDK is ready, so nothing waits
 * on it.
 */
public final class WallabyCommonApplication$$ExternalSyntheticLambda1 implements OnInitializationCompleteListener {

    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
    }
}
