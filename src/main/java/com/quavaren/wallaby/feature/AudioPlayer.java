/*
 * Builds the live audio player feature from its settings JSON when it is constructed. That covers
 * the stream and button lists, the player layout picked by ordinal, the feature flags and the
 * colours, and none of them change later. Static helpers read and write the user's stream quality,
 * autostart and remember-last-stream choices in a SharedPreferences object that the caller
 * supplies. Selecting the feature and placing it in a container both create a new
 * AudioPlayerFragment for it. A child RecentlyPlayed feature, if one is configured, is found
 * through the host's feature lookup.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * Live stream player feature: the streams, the player layout and its extra buttons.
 */
@SuppressLint("ParcelCreator")
public class AudioPlayer extends Feature {

    /**
     * The user's playback quality, stored by name.
     */
    public enum StreamQuality { DEFAULT, HIGH, LOW }

    /**
     * "player_size" is the ordinal, which AudioPlayerFragment maps to its layouts, so the order
     * must not change.
     */
    public enum PlayerSize {
        SMALL, MEDIUM, LARGE, MEDIUM_WITH_ALBUM_ART_BEHIND, LARGE_WITH_ALBUM_ART_BEHIND,
        MEDIUM_WITH_ALBUM_ART_ON_TOP, LARGE_WITH_ALBUM_ART_ON_TOP, SMALL_WITH_ALBUM_ART,
        MEDIUM_WITH_ALBUM_ART, SMALL_V5, MEDIUM_V5, LARGE_V5, FULL_SCREEN
    }

    /**
     * type: 1 select stream, 2 buy song, 3 mute, 4 info, 5 voice; icon picks the select-stream
     * icon variant.
     */
    public static class AudioPlayerButton {
        public final int type;
        public final int icon;

        public AudioPlayerButton(JsonObject json) {
            type = getSettingInt("type", json);
            icon = getSettingInt("icon", json);
        }
    }

    private static final String PREFS_STREAM_QUALITY = "com.quavaren.wallaby.STREAM_QUALITY";
    // AudioPlayerFragment reads these two keys directly, with the same defaults.
    private static final String PREFS_ALLOW_AUTOSTART = "com.quavaren.wallaby.ALLOW_AUTOSTART";
    private static final String PREFS_SAVE_LAST_STREAM = "com.quavaren.wallaby.SAVE_LAST_STREAM";

    public final List<Stream> _streams;
    public final List<AudioPlayerButton> _buttons;
    public final PlayerSize _playerSize;
    public final boolean _isAutoplay;
    public final boolean _hasFavorite;
    public final boolean _hasShare;
    public final boolean _embedAds;
    public final boolean _isPlayButtonCentered;
    public final int _sectionPaddingColor;
    public final int _playBackgroundColor;
    public final int _albumArtBackgroundColor;
    public final ColorStateList _buttonColorStateList;

    public AudioPlayer(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                       String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.AUDIO_PLAYER, displayType, image, deepLinks, userLevel, order,
                detailDisplayType, parent, settings);
        // Both lists are always non-null. A missing "streams" or "buttons" array leaves them
        // empty.
        _streams = new ArrayList<>();
        JsonArray streams = getSettingArray("streams");
        if (streams != null) {
            for (JsonElement stream : streams) {
                // Each element must be a JSON object, since Gson's getAsJsonObject throws for any
                // other element.
                _streams.add(new Stream(stream.getAsJsonObject()));
            }
        }
        _buttons = new ArrayList<>();
        JsonArray buttons = getSettingArray("buttons");
        if (buttons != null) {
            for (JsonElement button : buttons) {
                _buttons.add(new AudioPlayerButton(button.getAsJsonObject()));
            }
        }
        // An unknown size falls back to the default layout.
        int size = getSettingInt("player_size", _settings);
        PlayerSize[] sizes = PlayerSize.values();
        // Example: player_size 4 picks LARGE_WITH_ALBUM_ART_BEHIND, while 13 or -1 falls back to
        // SMALL. A value of 0 also gives SMALL, which is index 0 anyway.
        _playerSize = size > 0 && size < sizes.length ? sizes[size] : PlayerSize.SMALL;
        _isAutoplay = getSettingBoolean("autoplay");
        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _embedAds = getSettingBoolean("embed_ads");
        _isPlayButtonCentered = getSettingBoolean("center_play");
        // Padding stays invisible unless padding_color is set.
        _sectionPaddingColor = getSettingColor(Color.TRANSPARENT, "padding_color");
        // Transparent means no circle behind the play button.
        _playBackgroundColor = getSettingColor(Color.TRANSPARENT, "play_background_color");
        // The album art background is black unless the setting gives another colour.
        _albumArtBackgroundColor = getSettingColor(Color.BLACK, "album_art_background_color");
        _buttonColorStateList = getSettingColorStateList("button_");
    }

    public List<Stream> getStreams() {
        return _streams;
    }

    public List<AudioPlayerButton> getButtons() {
        return _buttons;
    }

    public PlayerSize getPlayerSize() {
        return _playerSize;
    }

    public boolean isAutoplay() {
        return _isAutoplay;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean embedAds() {
        return _embedAds;
    }

    public boolean isPlayButtonCentered() {
        return _isPlayButtonCentered;
    }

    public int getSectionPaddingColor() {
        return _sectionPaddingColor;
    }

    public int getPlayBackgroundColor() {
        return _playBackgroundColor;
    }

    public int getAlbumArtBackgroundColor() {
        return _albumArtBackgroundColor;
    }

    public ColorStateList getButtonColorStateList() {
        return _buttonColorStateList;
    }

    /**
     * The player's recently played list is the first RecentlyPlayed feature whose parent is this
     * player.
     */
    public RecentlyPlayed getRecentlyPlayedFeature(FeatureSupportInterface featureSupport) {
        // Children are checked in the order the host returns them, so the first match wins.
        // Returns null when no child is a RecentlyPlayed.
        for (Feature feature : featureSupport.getFeaturesWithParent(_id)) {
            if (feature instanceof RecentlyPlayed) {
                return (RecentlyPlayed) feature;
            }
        }
        return null;
    }

    public static StreamQuality getStreamQuality(SharedPreferences prefs) {
        // With no stored value this gives DEFAULT. valueOf throws IllegalArgumentException for a
        // stored name that no longer exists, so renaming a constant breaks older saved values,
        // whereas reordering the constants does not.
        return StreamQuality.valueOf(prefs.getString(PREFS_STREAM_QUALITY, StreamQuality.DEFAULT.name()));
    }

    public static void setStreamQuality(SharedPreferences prefs, StreamQuality quality) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so a following getStreamQuality already sees the new value.
        prefs.edit().putString(PREFS_STREAM_QUALITY, quality.name()).apply();
    }

    public static boolean isAutostartAllowed(SharedPreferences prefs) {
        // Autostart counts as allowed until the user turns it off.
        return prefs.getBoolean(PREFS_ALLOW_AUTOSTART, true);
    }

    public static void setAutostartAllowed(SharedPreferences prefs, boolean allowed) {
        prefs.edit().putBoolean(PREFS_ALLOW_AUTOSTART, allowed).apply();
    }

    public static boolean isRememberLastStreamEnabled(SharedPreferences prefs) {
        // Remembering the last stream is on until the user turns it off.
        return prefs.getBoolean(PREFS_SAVE_LAST_STREAM, true);
    }

    public static void setRememberLastStreamEnabled(SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean(PREFS_SAVE_LAST_STREAM, enabled).apply();
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isScrolling) {
        // Context, host and isScrolling are not used, so every container gets the same player
        // fragment.
        return AudioPlayerFragment.newInstance(this);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // The host decides where and how the new player fragment is shown.
        featureSupport.showFeatureFragment(this, AudioPlayerFragment.newInstance(this));
    }
}
