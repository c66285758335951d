// Stand-in for the Triton Digital SDK's CuePointHistory (not served by any registry): fetches a mount's recent cue points from
// the local server's Triton route (newest first, of the filtered type, at most the maximum); a mount it doesn't know fails.
package com.tritondigital.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CuePointHistory {
    // the server couldn't be reached, or its answer read; other errors are its HTTP status
    public static final int ERROR_NO_SERVICE = 1;

    public interface CuePointHistoryListener {
        void onCuePointHistoryReceived(CuePointHistory history, List<Bundle> cuePoints);

        void onCuePointHistoryFailed(CuePointHistory history, int errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CuePointHistoryListener listener;
    private String cueType;
    private int maxItems;
    private String mount;
    // a request answers only while it is the last one made and not cancelled
    private int request;

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_SERVICE ? "No Triton service" : errorCode == MediaPlayer.ERROR_UNKNOWN_MOUNT ? "Unknown mount" : "HTTP " + errorCode;
    }

    public void setListener(CuePointHistoryListener listener) {
        this.listener = listener;
    }

    public void setCueTypeFilter(String cueType) {
        this.cueType = cueType;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public void setMount(String mount) {
        this.mount = mount;
    }

    // Without a mount there is no history to ask for (the app asks for it on every feature's refresh).
    public void request() {
        int id = ++request;
        if (mount == null || mount.isEmpty()) return;
        String url = Uri.parse(TritonPlayer.SERVER).buildUpon().appendPath(mount).appendPath("history")
                .appendQueryParameter("type", cueType).appendQueryParameter("max", String.valueOf(maxItems)).build().toString();
        new Thread(() -> {
            Runnable answer;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    JSONArray json = new JSONArray(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    List<Bundle> cuePoints = new ArrayList<>();
                    for (int i = 0; i < json.length(); i++) cuePoints.add(MediaPlayer.cuePoint(json.getJSONObject(i)));
                    answer = () -> listener.onCuePointHistoryReceived(this, cuePoints);
                } else {
                    answer = () -> listener.onCuePointHistoryFailed(this, status);
                }
                connection.disconnect();
            } catch (IOException | JSONException e) {
                answer = () -> listener.onCuePointHistoryFailed(this, ERROR_NO_SERVICE);
            }
            Runnable last = answer;
            handler.post(() -> {
                if (id == request && listener != null) last.run();
            });
        }).start();
    }

    public void cancelRequest() {
        request++;
    }
}
