/*
 * Describes a SoundCloud content feature. The constructor reads a permalink, client credentials,
 * an item limit, a logo color, the player position and display flags from the settings JSON into
 * final fields. SoundCloudFragment receives the feature itself, both when it is embedded in a
 * container and when it is selected, and the getters expose these values.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SoundCloudFragment;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SoundCloud extends Feature {

    /**
     * Passed to getSettingColor as the default for "logo_color".
     */
    public static final int SOUNDCLOUD_ORANGE = Color.rgb(255, 58, 0);

    /**
     * Maps each player position to the integer used by the "player_type" setting; REVERSEMAP turns
     * such an integer back into its constant, so 2 gives TOP.
     */
    public static enum PlayerType implements EnumConverter<PlayerType, Integer> {
        ERROR(0),
        BOTTOM(1),
        TOP(2);
        public static final ReverseEnumMap<PlayerType, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);
        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }
        private final int _value;
        private PlayerType(int value) {
            _value = value;
        }
        @Override
        public Integer convert() {
            return _value;
        }
    }

    public final String _permalink;
    public final String _clientId;
    public final String _clientSecret;
    public final DetailDisplayType _contentDisplayType;
    public final int _limit;
    public final int _logoColor;
    public final PlayerType _playerType;
    public final boolean _hasSetInfo;
    public final boolean _hasDate;
    public final boolean _hasShare;

    public SoundCloud(int id, String title, DisplayType displayType, String intent, List<String> tags, String parentId, int positionInParent, DetailDisplayType detailDisplayType, int actionBarColor, JsonObject settings) {
        super(id, title, FeatureType.SOUNDCLOUD, displayType, intent, tags, parentId, positionInParent, detailDisplayType, actionBarColor, settings);
        _permalink = getSettingString("permalink", _settings);
        _clientId = getSettingString("client_id", _settings);
        _clientSecret = getSettingString("client_secret", _settings);
        // Numeric settings become enum values through the enums' getForValue lookups.
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type", _settings));
        _limit = getSettingInt("limit", _settings);
        _logoColor = getSettingColor(SOUNDCLOUD_ORANGE, "logo_color");
        _playerType = PlayerType.getForValue(getSettingInt("player_type", _settings));
        _hasSetInfo = getSettingBoolean("show_setinfo");
        _hasDate = getSettingBoolean("display_date");
        _hasShare = getSettingBoolean("share");
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInCard) {
        return SoundCloudFragment.newInstance(this, isInCard);
    }

    public String getPermalink() {
        return _permalink;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getClientSecret() {
        return _clientSecret;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public PlayerType getPlayerType() {
        return _playerType;
    }

    public boolean hasSetInfo() {
        return _hasSetInfo;
    }

    public boolean hasDate() {
        return _hasDate;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // Only in-app display is supported; an EXTERNAL detail display type shows nothing and only
        // logs an error.
        if(_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, SoundCloudFragment.newInstance(this, false));
        } else {
            Log.e("SoundCloud", "SoundCloud Feature cannot be used with external detail display type.");
        }
    }
}
