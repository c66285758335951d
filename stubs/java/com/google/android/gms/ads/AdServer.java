// Stand-in for the Google Mobile Ads SDK's ad server and full-screen ad screen (not served by any registry): the creative of an ad
// unit is the image that the local stand-in server keeps at /ads/<unit>.png (asked with the request's targeting); none there is no fill.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;

public final class AdServer {
    private static final String ADS = "http://127.0.0.1:8765/ads/";

    /** The unit's creative, or null, reaches the answer later on the main thread, as a load's result does. */
    public static void load(String adUnitId, AdRequest request, Consumer<Bitmap> answer) {
        Uri.Builder url = Uri.parse(ADS + adUnitId.replaceFirst("^/+", "") + ".png").buildUpon();
        for (String key : request.customTargeting.keySet()) url.appendQueryParameter(key, request.customTargeting.getString(key));
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap creative = null;
            // A failed connection also ends as null, so callers report no fill where the SDK would
            // report a network error.
            try (InputStream in = new URL(url.toString()).openStream()) {
                creative = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // no creative for the unit
            }
            Bitmap found = creative;
            main.post(() -> answer.accept(found));
        }).start();
    }

    /** Shows the creative over the activity until the user closes it (back). */
    public static void show(Activity activity, Bitmap creative, FullScreenContentCallback callback) {
        Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(creative);
        screen.setContentView(image);
        screen.setOnDismissListener(d -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        screen.show();
        if (callback != null) callback.onAdShowedFullScreenContent();
    }
}
