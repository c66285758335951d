// Stand-in for the Google Mobile Ads SDK's AdRequest (not served by any registry): the request that loads take; its targeting goes to the ad server.
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Unlike the SDK, there is no AdRequest.Builder.
 */
public class AdRequest {
    protected final Bundle customTargeting;

    protected AdRequest(Bundle customTargeting) {
        this.customTargeting = customTargeting;
    }
}
