// Stand-in for the Triton Digital SDK's TritonPlayer (not served by any registry): plays the settings' station mount from the
// local server's Triton route through ExoPlayer, and passes on the cue points that the stream carries in its ICY metadata.
package com.tritondigital.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.OkHttpClient;

public class TritonPlayer extends MediaPlayer {
    /**
     * Every mount is played from this fixed server, while the SDK's player first asks Triton's
     * provisioning service which servers carry the mount.
     */
    static final String SERVER = "http://127.0.0.1:8765/triton/";

    private final ExoPlayer player;

    @SuppressWarnings("unchecked")
    public TritonPlayer(Context context, Bundle settings) {
        // the mount's stream, asked for with its station and the ad targeting
        Uri.Builder stream = Uri.parse(SERVER).buildUpon().appendPath(settings.getString("station_mount"))
                .appendQueryParameter("broadcaster", settings.getString("station_broadcaster"))
                .appendQueryParameter("station", settings.getString("station_name"));
        Map<String, String> targeting = (Map<String, String>) settings.getSerializable("targeting_params");
        if (targeting != null) {
            for (Map.Entry<String, String> param : targeting.entrySet()) stream.appendQueryParameter(param.getKey(), param.getValue());
        }
        // through OkHttp, whose headers (the stream's icy-metaint) are read whatever their case
        player = new ExoPlayer.Builder(context, new DefaultMediaSourceFactory(new OkHttpDataSource.Factory(new OkHttpClient()))).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) setState(STATE_PLAYING, 0);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                boolean unknownMount = error.getCause() instanceof HttpDataSource.InvalidResponseCodeException
                        && ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode == ERROR_UNKNOWN_MOUNT;
                setState(STATE_ERROR, unknownMount ? ERROR_UNKNOWN_MOUNT : error.errorCode);
            }

            // the server sends the cue point on air, as JSON in the ICY StreamUrl, each time it changes
            @Override
            public void onMetadata(Metadata metadata) {
                for (int i = 0; i < metadata.length(); i++) {
                    if (metadata.get(i) instanceof IcyInfo && ((IcyInfo) metadata.get(i)).url != null && cuePointReceivedListener != null) {
                        try {
                            cuePointReceivedListener.onCuePointReceived(TritonPlayer.this,
                                    cuePoint(new JSONObject(URLDecoder.decode(((IcyInfo) metadata.get(i)).url, StandardCharsets.UTF_8))));
                        } catch (JSONException notACuePoint) {
                            // not the server's cue point: nothing to pass on
                        }
                    }
                }
            }
        });
        player.setMediaItem(MediaItem.fromUri(stream.build()));
    }

    public void play() {
        setState(player.isPlaying() ? STATE_PLAYING : STATE_CONNECTING, 0);
        player.prepare();
        player.play();
    }

    public void stop() {
        player.stop();
        setState(STATE_STOPPED, 0);
    }

    public void release() {
        player.release();
        setState(STATE_RELEASED, 0);
    }

    // a live stream has no duration: 0
    @Override
    public int getDuration() {
        return (int) Math.max(0, player.getDuration());
    }
}
