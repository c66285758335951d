// Stand-in for the Triton Digital SDK's BannerView (not served by any registry): a cue point's ad (ad_id) is the banner that the ad
// server (the local stand-in server) keeps for that ad and the view's size, /ads/triton/<ad_id>-<width>x<height>.png; the view shows it,
// or reports an error when there is none. No cue point clears it.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BannerView extends ImageView {
    public static final int ERROR_NO_AD = 1;
    private static final String ADS = "http://127.0.0.1:8765/ads/triton/";

    public interface BannerListener {
        void onBannerCleared(BannerView view);

        void onBannerError(BannerView view, int errorCode);

        void onBannerLoaded(BannerView view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerListener listener;
    private String size;
    private Bundle cuePoint;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_AD ? "No ad" : "Unknown error " + errorCode;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    /**
     * The fallback size is ignored, so with no banner of the main size this view reports an error;
     * the SDK's view uses the fallback size instead.
     */
    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
        size = width + "x" + height;
    }

    // Only the answer for the last cue point counts.
    public void loadCuePoint(Bundle cuePoint) {
        handler.removeCallbacksAndMessages(null);
        this.cuePoint = cuePoint;
        setImageDrawable(null);
        if (cuePoint == null) {
            handler.post(() -> {
                if (listener != null) listener.onBannerCleared(this);
            });
            return;
        }
        AdRequestBuilder.fetchCreative(ADS + cuePoint.getString("ad_id") + "-" + size + ".png", handler, image -> {
            if (listener == null || cuePoint != this.cuePoint) return;
            if (image == null) {
                listener.onBannerError(this, ERROR_NO_AD);
                return;
            }
            setImageBitmap(image);
            listener.onBannerLoaded(this);
        });
    }

    public void onPause() {}

    public void onResume() {}

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
