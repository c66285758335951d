/*
 * Hosts a YouTube iframe player in a WebView. loadVideoWithId fills PLAYER_HTML with the video id
 * and player variables and loads it. The page's player events call back into PlayerBridge under
 * the name YTPlayer, which maps raw codes and names to the enums here and posts them to the
 * listener on the main thread. Control and query methods run short scripts against the page's
 * player variable through evaluateJavascript and convert the player's seconds to milliseconds.
 */
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebView that plays a YouTube video with the iframe player API and reports the player's state,
 * quality and errors to its listener. Times are in milliseconds.
 */
public class YTPlayerView extends WebView {

    public interface YTPlayerViewListener {
        void onReady(YTPlayerView player);

        void onStateChanged(YTPlayerView player, PlayerState state);

        void onQualityChanged(YTPlayerView player, PlaybackQuality quality);

        void onError(YTPlayerView player, PlayerError error);

        void onTouch(YTPlayerView player);
    }

    /** The iframe API's YT.PlayerState values. */
    public enum PlayerState {
        /**
         * UNKNOWN's code matches no real state; onStateChange returns it for any code not listed.
         */
        UNSTARTED(-1), ENDED(0), PLAYING(1), PAUSED(2), BUFFERING(3), CUED(5), UNKNOWN(Integer.MIN_VALUE);

        public final int _code;

        PlayerState(int code) {
            _code = code;
        }
    }

    /** The iframe API's quality names, upper-cased. */
    public enum PlaybackQuality { SMALL, MEDIUM, LARGE, HD720, HD1080, HIGHRES, AUTO, DEFAULT, UNKNOWN }

    /**
     * onError maps player codes to these values, and any unmapped code becomes UNKNOWN.
     */
    public enum PlayerError { INVALID_PARAM, HTML5_ERROR, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, UNKNOWN }

    /**
     * A format string: %% yields a literal percent sign, the first %s is the video id inside
     * single quotes, and the second is the player variables as a JSON object.
     */
    private static final String PLAYER_HTML = "<!DOCTYPE html><html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>html,body{margin:0;height:100%%;background:#000;overflow:hidden}</style></head>"
            + "<body><div id=\"player\"></div><script src=\"https://www.youtube.com/iframe_api\"></script>"
            + "<script>var player;function onYouTubeIframeAPIReady(){player=new YT.Player('player',"
            + "{width:'100%%',height:'100%%',videoId:'%s',playerVars:%s,events:{"
            + "onReady:function(){YTPlayer.onReady();},"
            + "onStateChange:function(e){YTPlayer.onStateChange(e.data);},"
            + "onPlaybackQualityChange:function(e){YTPlayer.onPlaybackQualityChange(e.data);},"
            + "onError:function(e){YTPlayer.onError(e.data);}}});}</script></body></html>";

    /**
     * May be null; every bridge callback checks it before calling.
     */
    public YTPlayerViewListener _listener;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The page and the bridge both need JavaScript, and lifting the gesture requirement lets
        // playVideo start without a tap.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The name must match the YTPlayer calls inside PLAYER_HTML.
        addJavascriptInterface(new PlayerBridge(), "YTPlayer");
        setOnTouchListener(new YTPlayerTouchListener(this));
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    public void loadVideoWithId(String videoId, HashMap<String, String> playerVars) {
        // The id is escaped for the single-quoted script string: quote() escapes backslashes,
        // double quotes, slashes and control characters, and the single quote is escaped here.
        String quoted = JSONObject.quote(videoId);
        // Player variables become a JSON object of string values, e.g. {"autoplay":"1"}.
        loadDataWithBaseURL("https://www.youtube.com", String.format(Locale.US, PLAYER_HTML,
                quoted.substring(1, quoted.length() - 1).replace("'", "\\'"), new JSONObject(playerVars)), "text/html", "utf-8", null);
    }

    /**
     * Takes the id from a watch URL's v parameter, or else from the last path segment
     * (e.g. youtu.be/ID).
     */
    public void loadVideoWithUrl(String url, HashMap<String, String> playerVars) {
        Uri uri = Uri.parse(url);
        String videoId = uri.getQueryParameter("v");
        // A v query parameter wins, so a watch URL gives its v value even when it has a path.
        loadVideoWithId(videoId != null ? videoId : uri.getLastPathSegment(), playerVars);
    }

    public void playVideo() {
        evaluateJavascript("player.playVideo();", null);
    }

    public void pauseVideo() {
        evaluateJavascript("player.pauseVideo();", null);
    }

    public void stopVideo() {
        evaluateJavascript("player.stopVideo();", null);
    }

    public void seekTo(int millis, boolean allowSeekAhead) {
        // Converts milliseconds to seconds for the player, e.g. 1500 becomes 1.5.
        evaluateJavascript("player.seekTo(" + millis / 1000f + "," + allowSeekAhead + ");", null);
    }

    public void getDuration(ValueCallback<Integer> callback) {
        // Before the player exists, the script yields "null", which toMillis reads as 0.
        evaluateJavascript("player.getDuration();", value -> callback.onReceiveValue(toMillis(value)));
    }

    public void getCurrentPosition(ValueCallback<Integer> callback) {
        evaluateJavascript("player.getCurrentTime();", value -> callback.onReceiveValue(toMillis(value)));
    }

    /**
     * Delivers [duration, position], or null when the player can't report them yet.
     */
    public void getDurationAndPosition(ValueCallback<Integer[]> callback) {
        // The result arrives as JSON text, e.g. "[212.3,10.5]" gives [212300, 10500]. If the
        // player isn't ready, the text doesn't parse as an array and null is delivered.
        evaluateJavascript("[player.getDuration(),player.getCurrentTime()];", value -> {
            try {
                JSONArray values = new JSONArray(value);
                callback.onReceiveValue(new Integer[]{(int) (values.getDouble(0) * 1000),
                        (int) (values.getDouble(1) * 1000)});
            } catch (JSONException e) {
                callback.onReceiveValue(null);
            }
        });
    }

    /** Seconds from the player (or "null" before it is ready, read as 0) to milliseconds. */
    private static Integer toMillis(String seconds) {
        try {
            // Truncates to whole milliseconds, e.g. "12.3456" gives 12345.
            return (int) (Double.parseDouble(seconds) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Called by the player page on the WebView's JavaScript thread; the listener is called on the
     * main thread.
     */
    private final class PlayerBridge {
        @JavascriptInterface
        public void onReady() {
            // Bridge methods don't run on the main thread, so each one posts the listener call to
            // the view.
            post(() -> {
                if (_listener != null) _listener.onReady(YTPlayerView.this);
            });
        }

        @JavascriptInterface
        public void onStateChange(int code) {
            PlayerState state = PlayerState.UNKNOWN;
            // State codes are unique, so at most one value matches; any other code stays UNKNOWN.
            for (PlayerState s : PlayerState.values()) {
                if (s._code == code) state = s;
            }
            final PlayerState newState = state;
            post(() -> {
                if (_listener != null) _listener.onStateChanged(YTPlayerView.this, newState);
            });
        }

        @JavascriptInterface
        public void onPlaybackQualityChange(String name) {
            PlaybackQuality quality;
            try {
                // For example, "hd720" becomes HD720; a name that isn't listed becomes UNKNOWN.
                quality = PlaybackQuality.valueOf(name.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                quality = PlaybackQuality.UNKNOWN;
            }
            final PlaybackQuality newQuality = quality;
            post(() -> {
                if (_listener != null) _listener.onQualityChanged(YTPlayerView.this, newQuality);
            });
        }

        @JavascriptInterface
        public void onError(int code) {
            // Both 101 and 150 mean NOT_EMBEDDABLE; every other code maps to UNKNOWN.
            final PlayerError error = code == 2 ? PlayerError.INVALID_PARAM
                    : code == 5 ? PlayerError.HTML5_ERROR
                    : code == 100 ? PlayerError.VIDEO_NOT_FOUND
                    : code == 101 || code == 150 ? PlayerError.NOT_EMBEDDABLE : PlayerError.UNKNOWN;
            post(() -> {
                if (_listener != null) _listener.onError(YTPlayerView.this, error);
            });
        }
    }
}
