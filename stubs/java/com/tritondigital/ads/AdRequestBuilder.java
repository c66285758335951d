// Stand-in for the Triton Digital SDK's AdRequestBuilder (not served by any registry): builds the ad request URL from the host and query parameters set.
package com.tritondigital.ads;

import android.content.Context;
import android.net.Uri;

public class AdRequestBuilder {
    private String host;
    private final Uri.Builder query = new Uri.Builder();

    public AdRequestBuilder(Context context) {}

    public AdRequestBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public AdRequestBuilder addQueryParameter(String name, String value) {
        query.appendQueryParameter(name, value);
        return this;
    }

    // No request is sent, so there is no position to add to one.
    public AdRequestBuilder enableLocationTracking(boolean enable) {
        return this;
    }

    public String build() {
        String params = query.build().getEncodedQuery();
        return params == null ? host : host + "?" + params;
    }
}
