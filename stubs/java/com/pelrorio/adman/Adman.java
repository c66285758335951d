// Stand-in for the pelrorio audio-ad SDK's Adman entry point (not served by any registry): start() plays the zone's audio ad, which the
// ad server (the local stand-in server) keeps at /ads/pelrorio/<siteId>-<playerId>.mp3, with ExoPlayer, as the SDK's players do; it
// reports that the ad played once it ends, and that none played when the zone has none.
package com.pelrorio.adman;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

public class Adman {
    public interface AdmanListener {
        void onAdmanComplete(boolean played);
    }

    private static final String ADS = "http://127.0.0.1:8765/ads/pelrorio/";

    private final Context context;
    private final String zone;
    private AdmanListener listener;
    private ExoPlayer player;

    public Adman(Context context, String siteId, String playerId, String region, String adType) {
        this.context = context;
        zone = siteId + "-" + playerId;
    }

    public void setListener(AdmanListener listener) {
        this.listener = listener;
    }

    public void setUiEnabled(boolean enabled) {}

    public void start() {
        stopPlayer();
        player = new ExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) complete(true);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                complete(false);
            }
        });
        player.setMediaItem(MediaItem.fromUri(ADS + zone + ".mp3"));
        player.prepare();
        player.play();
    }

    private void complete(boolean played) {
        stopPlayer();
        if (listener != null) listener.onAdmanComplete(played);
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void release() {
        stopPlayer();
        listener = null;
    }
}
