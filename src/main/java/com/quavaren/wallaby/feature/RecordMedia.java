/*
 * Holds the configuration of a photo and video recording feature, read once from the feature's
 * JSON settings into final fields in the constructor, and opens RecordMediaFragment when the
 * feature is chosen. A bit mask decides which kinds of media may be saved. The video duration,
 * example links for each kind, e-mail fields, directions, disclaimer and colors are stored
 * alongside it and returned unchanged by the getters. Button colors are derived as for audio
 * recording: text colors are merged with the foreground color, and the tint and background are
 * built from settings on each call. Selection is refused for the EXTERNAL detail display type.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
@SuppressLint("ParcelCreator")
public class RecordMedia extends Feature {

    public final boolean _savePhotos;
    public final boolean _saveVideos;
    public final int _duration;
    public final String _photoExample;
    public final String _videoExample;
    public final String _emailAddress;
    public final String _emailSubject;
    public final String _emailMessage;
    public final String _directions;
    public final String _disclaimer;
    public final int _foregroundColor;
    public final int _backgroundColor;
    public final ColorStateList _buttonTextColor;

    public RecordMedia(int id, String title, DisplayType displayType, String iconUrl, List<String> userRoles, String startDate, int priority, DetailDisplayType detailDisplayType, int features, JsonObject settings) {
        super(id, title, FeatureType.RECORD_MEDIA, displayType, iconUrl, userRoles, startDate, priority, detailDisplayType, features, settings);
        // media_type is a bit mask in which bit 0 enables photos and bit 1 enables videos, so 1
        // gives photos only, 2 videos only and 3 both; a value of 0 leaves both flags false.
        int mode = getSettingInt("media_type", _settings);
        _savePhotos = ((mode & 1) == 1);
        _saveVideos = ((mode & 2) == 2);
        _duration = getSettingInt("duration_video", _settings);
        getSettingInt("save_photos", _settings);
        getSettingInt("save_videos", _settings);
        _photoExample = getSettingString("example_photo", _settings);
        _videoExample = getSettingString("example_video", _settings);
        _emailAddress = getSettingString("email", _settings);
        _emailSubject = getSettingString("subject", _settings);
        _emailMessage = getSettingString("message", _settings);
        _directions = getSettingString("directions_text", _settings);
        _disclaimer = getSettingString("disclaimer_text", _settings);
        getSettingColor(Color.BLACK, "section_header");
        // Section text and background fall back to black and white when their keys are absent.
        _foregroundColor = getSettingColor(Color.BLACK, "section_text");
        _backgroundColor = getSettingColor(Color.WHITE, "section_color");
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    public boolean savePhotos() {
        return _savePhotos;
    }

    public boolean saveVideos() {
        return _saveVideos;
    }

    public int getDuration() {
        return _duration;
    }

    public String getPhotoExample() {
        return _photoExample;
    }

    public String getVideoExample() {
        return _videoExample;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public String getEmailSubject() {
        return _emailSubject;
    }

    public String getEmailMessage() {
        return _emailMessage;
    }

    public String getDirections() {
        return _directions;
    }

    public String getDisclaimer() {
        return _disclaimer;
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public ColorStateList getButtonTextColor() {
        return _buttonTextColor;
    }

    // Disabled is listed first, so it wins over pressed and selected, and the empty spec matches
    // every state, so it must stay last. The first three colors come from the button text list for
    // that one state and fall back to the foreground color when no spec there matches. The default
    // slot is always the foreground color.
    public ColorStateList getBigButtonColorStateList() {
        ColorStateList buttonTextColor = getButtonTextColor();
        return new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_selected},
                new int[] {} // default
        }, new int[] {
                buttonTextColor.getColorForState(new int[]{-android.R.attr.state_enabled}, _foregroundColor),
                buttonTextColor.getColorForState(new int[]{android.R.attr.state_pressed}, _foregroundColor),
                buttonTextColor.getColorForState(new int[]{android.R.attr.state_selected}, _foregroundColor),
                _foregroundColor
        });
    }

    public ColorStateList getButtonColorStateList() {
        return getSettingColorStateList("button_");
    }

    public StateListDrawable getButtonBackgroundDrawable() {
        return getSettingStateListDrawable();
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean showTabs) {
        return RecordMediaFragment.newInstance(this);
    }

    // With EXTERNAL detail display nothing is shown and only an error is logged, whereas
    // fragmentForContainer returns a fragment regardless of display type.
    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, RecordMediaFragment.newInstance(this));
        } else {
            Log.e("RecordMedia", "Record Media Feature cannot be used with external detail display type.");
        }
    }

}
