// Stand-in for the Triton Digital SDK's MediaPlayer (not served by any registry): the player states and listeners that TritonPlayer reports through.
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_RELEASED = 204;
    public static final int STATE_STOPPED = 205;

    public static final int ERROR_NO_SERVICE = 1;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    private OnStateChangedListener stateChangedListener;
    private int state = STATE_STOPPED;
    private int errorCode;

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_SERVICE ? "No Triton service" : "Unknown error " + errorCode;
    }

    // The stand-in plays no stream, so it has no cue points to report.
    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {}

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateChangedListener = listener;
    }

    public int getState() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getDuration() {
        return 0;
    }

    protected final void setState(int newState, int newErrorCode) {
        errorCode = newErrorCode;
        if (state != newState) {
            state = newState;
            if (stateChangedListener != null) stateChangedListener.onStateChanged(this, newState);
        }
    }
}
