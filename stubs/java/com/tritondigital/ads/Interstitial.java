// Stand-in for the Triton Digital SDK's Interstitial (not served by any registry): showAd() asks the on-demand ad server (the request's
// host) for the creative of the request's station and ad type, <host>/<stid>-<at>.png, and shows it full screen until the user closes
// it; with none there it reports an error.
package com.tritondigital.ads;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class Interstitial {
    public static final int ERROR_NO_AD = 1;

    public interface InterstitialListener {
        void onInterstitialClosed(Interstitial interstitial);

        void onInterstitialError(Interstitial interstitial, int errorCode);

        /**
         * This stub never calls onInterstitialFinished, while the SDK calls it when the ad's
         * playback ends.
         */
        void onInterstitialFinished(Interstitial interstitial);

        void onInterstitialStarted(Interstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private InterstitialListener listener;

    public Interstitial(Context context) {
        this.context = context;
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_AD ? "No ad" : "Unknown error " + errorCode;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void showAd(AdRequestBuilder request) {
        Uri ask = Uri.parse(request.build());
        String creative = ask.buildUpon().appendPath(ask.getQueryParameter("stid") + "-" + ask.getQueryParameter("at") + ".png").toString();
        AdRequestBuilder.fetchCreative(creative, handler, image -> {
            if (listener == null) return;
            if (image == null) {
                listener.onInterstitialError(this, ERROR_NO_AD);
                return;
            }
            Dialog screen = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView view = new ImageView(context);
            view.setImageBitmap(image);
            screen.setContentView(view);
            screen.setOnDismissListener(d -> {
                if (listener != null) listener.onInterstitialClosed(this);
            });
            screen.show();
            listener.onInterstitialStarted(this);
        });
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
