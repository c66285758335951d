/*
 * Reads a recently-played feature's display options from its JSON settings and exposes them
 * through getters. It builds RecentlyPlayedFragment in three ways: embedded in a container, inside
 * the player, or as a full feature screen on selection. The show type picks songs, ads or both.
 * Triton use needs both a mount name and the triton flag.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecentlyPlayed extends Feature {

    public final boolean _hasImage;
    public final boolean _hasShare;
    public final boolean _hasFavorite;
    public final boolean _hasInfo;
    public final boolean _hasName;
    public final int _streamId;
    public final int _limit;
    public final String _alternateShareLink;
    public final String _show;
    public final boolean _keepAds;
    public final int _adsExpire;
    public final boolean _roundedStyle;
    public final String _tritonMount;
    public final boolean _useTriton;

    public RecentlyPlayed(int id, String name, DisplayType displayType, String displayGroup,
                          List<String> tags, String image, int requestCode,
                          DetailDisplayType detailDisplayType, int color, JsonObject settings) {

        super(id, name, FeatureType.RECENTLY_PLAYED, displayType, displayGroup, tags, image,
                requestCode, detailDisplayType, color, settings);
        _hasImage = getSettingBoolean("image");
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        // This flag is read from the "tune_genie" setting and is what hasInfo returns.
        _hasInfo = getSettingBoolean("tune_genie");
        _hasName = getSettingBoolean("include_name", _settings, true);
        _streamId = getSettingInt("stream_id", _settings);
        _limit = getSettingInt("limit", _settings);
        _alternateShareLink = getSettingString("share_link", _settings);
        String show = getSettingString("show_type", _settings);
        // A missing "show_type" falls back to "songs". Any other unrecognised value makes
        // showSongs, showAds and showBoth all return false.
        _show = show != null ? show : "songs";
        _keepAds = getSettingBoolean("keep_ad_around");
        _adsExpire = getSettingInt("ads_expire", _settings);
        _roundedStyle = getSettingBoolean("rounded_style");

        _tritonMount = getSettingString("triton_mount", _settings);
        // Both conditions must hold. For example, an empty "triton_mount" gives false even when
        // "triton" is true.
        _useTriton = _tritonMount != null && !_tritonMount.isEmpty()
                && getSettingBoolean("triton");
    }

    public boolean hasImage() {
        return _hasImage;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    /**
     * Always false: no setting controls it.
     */
    public boolean hasBuy() {
        return false;
    }

    public boolean hasInfo() {
        return _hasInfo;
    }

    public boolean hasName() {
        return _hasName;
    }

    public int getStreamId() {
        return _streamId;
    }

    public int getLimit() {
        return _limit;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public boolean showSongs() {
        return "songs".equals(_show);
    }

    public boolean showAds() {
        return "ads".equals(_show);
    }

    public boolean showBoth() {
        return "both".equals(_show);
    }

    public boolean isAdKept() {
        return _keepAds;
    }

    public int getAdExpiration() {
        return _adsExpire;
    }

    public boolean isRoundedStyle() {
        return _roundedStyle;
    }

    public String getTritonMount() {
        return _tritonMount;
    }

    public boolean useTriton() {
        return _useTriton;
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean hasEmbed) {
        return RecentlyPlayedFragment.newInstance(this, hasEmbed);
    }

    /**
     * Uses the player-specific factory, unlike fragmentForContainer, which also passes the embed
     * flag.
     */
    public Fragment fragmentForPlayer() {
        return RecentlyPlayedFragment.newPlayerInstance(this);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // An EXTERNAL detail display type shows nothing and logs an error. Otherwise the fragment
        // is created with hasEmbed set to false.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this,
                    RecentlyPlayedFragment.newInstance(this, false));
        } else {
            Log.e("RecentlyPlayed", "Recently Played Feature cannot be used with external detail display type.");
        }
    }
}
