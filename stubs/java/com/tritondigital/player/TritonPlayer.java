// Stand-in for the Triton Digital SDK's TritonPlayer (not served by any registry): with no Triton provisioning service, play() connects and then fails.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TritonPlayer extends MediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connectFailed = () -> setState(STATE_ERROR, ERROR_NO_SERVICE);

    public TritonPlayer(Context context, Bundle settings) {}

    public void play() {
        setState(STATE_CONNECTING, 0);
        handler.post(connectFailed);
    }

    public void stop() {
        handler.removeCallbacks(connectFailed);
        setState(STATE_STOPPED, 0);
    }

    public void release() {
        handler.removeCallbacks(connectFailed);
        setState(STATE_RELEASED, 0);
    }
}
