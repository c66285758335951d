// Stand-in for the pelrorio audio-ad SDK's Adman entry point (not served by any registry): with no ad service, start() reports that no ad played.
package com.pelrorio.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Adman {
    public interface AdmanListener {
        void onAdmanComplete(boolean played);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdmanListener listener;

    public Adman(Context context, String siteId, String playerId, String region, String adType) {}

    public void setListener(AdmanListener listener) {
        this.listener = listener;
    }

    public void setUiEnabled(boolean enabled) {}

    public void start() {
        handler.post(() -> {
            if (listener != null) listener.onAdmanComplete(false);
        });
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
