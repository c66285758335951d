// Stand-in for the Triton Digital SDK's Interstitial (not served by any registry): with no Triton ad service every showAd() reports an error.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Interstitial {
    public static final int ERROR_NO_SERVICE = 1;

    public interface InterstitialListener {
        void onInterstitialClosed(Interstitial interstitial);

        void onInterstitialError(Interstitial interstitial, int errorCode);

        void onInterstitialFinished(Interstitial interstitial);

        void onInterstitialStarted(Interstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialListener listener;

    public Interstitial(Context context) {}

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_SERVICE ? "No Triton service" : "Unknown error " + errorCode;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void showAd(AdRequestBuilder request) {
        Log.d("Interstitial", "no ad service for " + request.build());
        handler.post(() -> {
            if (listener != null) listener.onInterstitialError(this, ERROR_NO_SERVICE);
        });
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
