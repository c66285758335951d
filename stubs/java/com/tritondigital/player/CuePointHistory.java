// Stand-in for the Triton Digital SDK's CuePointHistory (not served by any registry): with no Triton history service, every request for a mount's history fails.
package com.tritondigital.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class CuePointHistory {
    public static final int ERROR_NO_SERVICE = 1;

    public interface CuePointHistoryListener {
        void onCuePointHistoryReceived(CuePointHistory history, List<Bundle> cuePoints);

        void onCuePointHistoryFailed(CuePointHistory history, int errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CuePointHistoryListener listener;
    private String mount;

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_SERVICE ? "No Triton service" : "Unknown error " + errorCode;
    }

    public void setListener(CuePointHistoryListener listener) {
        this.listener = listener;
    }

    public void setCueTypeFilter(String cueType) {}

    public void setMaxItems(int maxItems) {}

    public void setMount(String mount) {
        this.mount = mount;
    }

    // Without a mount there is no history to ask for.
    public void request() {
        cancelRequest();
        if (mount == null || mount.isEmpty()) return;
        handler.post(() -> {
            if (listener != null) listener.onCuePointHistoryFailed(this, ERROR_NO_SERVICE);
        });
    }

    public void cancelRequest() {
        handler.removeCallbacksAndMessages(null);
    }
}
