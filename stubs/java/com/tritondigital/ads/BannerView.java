// Stand-in for the Triton Digital SDK's BannerView (not served by any registry): with no Triton ad service it shows nothing; a cue point ends in an error, none in a clear.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {
    public static final int ERROR_NO_SERVICE = 1;

    public interface BannerListener {
        void onBannerCleared(BannerView view);

        void onBannerError(BannerView view, int errorCode);

        void onBannerLoaded(BannerView view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerListener listener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_SERVICE ? "No Triton service" : "Unknown error " + errorCode;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {}

    public void loadCuePoint(Bundle cuePoint) {
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            if (listener == null) return;
            if (cuePoint == null) listener.onBannerCleared(this);
            else listener.onBannerError(this, ERROR_NO_SERVICE);
        });
    }

    public void onPause() {}

    public void onResume() {}

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
