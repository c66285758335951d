// Stand-in for the Triton Digital SDK's AdRequestBuilder (not served by any registry): builds the ad request URL from the host and query
// parameters set; the ads ask the ad server (the local stand-in server) for their creative images.
package com.tritondigital.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;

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

    // The stand-in's ad server picks its creative by station and ad type, not by position.
    public AdRequestBuilder enableLocationTracking(boolean enable) {
        return this;
    }

    public String build() {
        String params = query.build().getEncodedQuery();
        return params == null ? host : host + "?" + params;
    }

    /** The image at that URL, or null when there is none, reaches the answer later on the handler's thread. */
    static void fetchCreative(String url, Handler handler, Consumer<Bitmap> answer) {
        new Thread(() -> {
            Bitmap creative = null;
            try (InputStream in = new URL(url).openStream()) {
                creative = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // no creative there
            }
            Bitmap found = creative;
            handler.post(() -> answer.accept(found));
        }).start();
    }
}
