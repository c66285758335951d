// Stand-in for the Triton Digital SDK's MediaPlayer (not served by any registry): the player states, error codes and listeners
// that TritonPlayer reports through, and the cue points' form (a Bundle of the local server's JSON cue point).
package com.tritondigital.player;

import android.os.Bundle;

import com.google.android.exoplayer2.PlaybackException;

import org.json.JSONObject;

import java.util.Iterator;

public abstract class MediaPlayer {
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_RELEASED = 204;
    public static final int STATE_STOPPED = 205;

    // the local server's answer for a mount it doesn't know; other errors are ExoPlayer's codes
    static final int ERROR_UNKNOWN_MOUNT = 404;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    OnCuePointReceivedListener cuePointReceivedListener;
    private OnStateChangedListener stateChangedListener;
    private int state = STATE_STOPPED;
    private int errorCode;

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_UNKNOWN_MOUNT ? "Unknown mount" : PlaybackException.getErrorCodeName(errorCode);
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        cuePointReceivedListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateChangedListener = listener;
    }

    public int getState() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public abstract int getDuration();

    protected final void setState(int newState, int newErrorCode) {
        errorCode = newErrorCode;
        if (state != newState) {
            state = newState;
            if (stateChangedListener != null) stateChangedListener.onStateChanged(this, newState);
        }
    }

    /** A cue point's values: numbers (its start time) as longs, the rest as strings. */
    static Bundle cuePoint(JSONObject json) {
        Bundle cuePoint = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof Number) cuePoint.putLong(key, ((Number) value).longValue());
            else cuePoint.putString(key, String.valueOf(value));
        }
        return cuePoint;
    }
}
