// Stand-in for the Google Mobile Ads SDK's LoadAdError (not served by any registry): a load that the ad server can't fill ends in "no fill".
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    // Load error codes are 0 internal error, 1 invalid request, 2 network error, 3 no fill.
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /**
     * This helper belongs to the stub; the SDK has no such factory.
     */
    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show.");
    }
}
