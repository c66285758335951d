// Stand-in for the Google Mobile Ads SDK's AdManagerAdRequest (not served by any registry): a request with custom targeting, which the
// ad server receives with the unit.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest(Bundle customTargeting) {
        super(customTargeting);
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();

        /**
         * Only the string form exists here; the SDK also takes a list of values.
         */
        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(customTargeting);
        }
    }
}
