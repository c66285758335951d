/*
 * Configures an audio feed from its JSON settings. The constructor resolves the player type first,
 * because whether playback starts with the player depends on it, and then normalizes the skip
 * intervals. A separate pair of static helpers stores the app-wide audio autoplay preference in
 * SharedPreferences.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.data.PelrorioSettings;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

/**
 * Audio variant of an RSS feed, adding player placement, skip intervals, auto exclusion and
 * optional pelrorio settings.
 */
@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {

    /**
     * Numeric codes read from the audio_options.player_type setting; ERROR is used when
     * audio_options is missing.
     */
    public enum PlayerType implements EnumConverter<PlayerType, Integer> {
        ERROR(0), FULLSCREEN(1), TOP(2), BOTTOM(3);

        public static final ReverseEnumMap<PlayerType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(PlayerType.class);

        private final int _value;

        PlayerType(int value) {
            _value = value;
        }

        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    public final boolean _excludeFromAuto;
    public final PelrorioSettings _pelrorioSettings;
    /**
     * Not final because getPlayerType fills it lazily on first use.
     */
    public PlayerType _playerType;
    public final boolean _startWithPlayer;
    public final int _forwardSkip;
    public final int _rewindSkip;

    public AudioRssFeed(int id, String name, DisplayType displayType, String icon,
                 List<String> tags, String detailTitle, int rotateInterval,
                 DetailDisplayType detailDisplayType, int detailRotateInterval, JsonObject settings) {
        super (id, name, displayType, icon, tags, detailTitle, rotateInterval, detailDisplayType,
                detailRotateInterval, settings);
        _excludeFromAuto = Feature.getSettingBoolean("exclude_from_auto", _settings, false);
        if (settings.has("pelrorio")) {
            _pelrorioSettings = new PelrorioSettings(settings.getAsJsonObject("pelrorio"));
        } else {
            _pelrorioSettings = null;
        }
        // Must run before the start_with_player check below, which reads _playerType.
        getPlayerType();
        boolean startWithPlayer = false;
        if (getSettingBoolean("start_with_player")) {
            // start_with_player is honored only for the TOP and BOTTOM players; FULLSCREEN and
            // ERROR always give false.
            if ((_playerType == PlayerType.TOP) || (_playerType == PlayerType.BOTTOM)) {
                startWithPlayer = true;
            }
        }
        _startWithPlayer = startWithPlayer;

        int forwardSkip = Feature.getSettingInt("forward_skip", _settings);
        // Only 30 and 60 seconds are accepted, and any other value, such as 45, falls back to 15.
        // The rewind interval below follows the same rule.
        if ((forwardSkip != 30) && (forwardSkip != 60)) {
            forwardSkip = 15;
        }
        _forwardSkip = forwardSkip;

        int rewindSkip = Feature.getSettingInt("rewind_skip", _settings);
        if ((rewindSkip != 30) && (rewindSkip != 60)) {
            rewindSkip = 15;
        }
        _rewindSkip = rewindSkip;
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    public PelrorioSettings getPelrorioSettings() {
        return _pelrorioSettings;
    }

    public PlayerType getPlayerType() {
        if (_playerType == null) {
            // Reads player_type from the nested audio_options object; the result is cached in
            // _playerType for later calls.
            JsonObject settings = getSettingObject("audio_options");
            if (settings != null) {
                _playerType = PlayerType.getForValue(Feature.getSettingInt("player_type", settings));
            } else {
                _playerType = PlayerType.ERROR;
            }
        }
        return _playerType;
    }

    public boolean startWithPlayer() {
        return _startWithPlayer;
    }

    public int getForwardSkip() {
        return _forwardSkip;
    }

    public int getRewindSkip() {
        return _rewindSkip;
    }

    /**
     * App-wide flag under a fixed preferences key, false until it is set; apply() writes the
     * change asynchronously.
     */
    public static boolean isAudioAutoPlayEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
    }

    public static void setAudioAutoPlayEnabled(SharedPreferences prefs, boolean enabled) {
        prefs.edit()
                .putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", enabled)
                .apply();
    }

    @Override
    public final Fragment createContentFragment(boolean isForAutoplay) {
        return AudioRssFeedFragment.newInstance(this, isForAutoplay);
    }

}
