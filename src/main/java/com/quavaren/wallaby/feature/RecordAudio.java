/*
 * Holds the configuration of an audio-recording feature, read once from the feature's JSON
 * settings into final fields in the constructor, and opens RecordAudioFragment when the feature is
 * chosen. The recording duration, example link, e-mail address, subject and message, directions,
 * disclaimer and section and button colors are fixed at construction, and the getters return them
 * unchanged. getBigButtonColorStateList merges the button text colors with the foreground color,
 * while the button tint and background are built from settings again on each call. Selection is
 * refused when the detail display type is EXTERNAL.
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
import com.quavaren.wallaby.RecordAudioFragment;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
@SuppressLint("ParcelCreator")
public class RecordAudio extends Feature {

    public final int _duration;
    public final String _exampleUrl;
    public final String _emailAddress;
    public final String _emailSubject;
    public final String _emailMessage;
    public final String _directions;
    public final String _disclaimer;
    public final int _foregroundColor;
    public final int _backgroundColor;
    public final ColorStateList _buttonTextColor;

    // Settings are read only after the super call, which receives the same settings object;
    // missing section colors fall back to black text on a white background.
    public RecordAudio(int id, String title, DisplayType displayType, String iconUrl, List<String> userRoles, String startDate, int priority, DetailDisplayType detailDisplayType, int features, JsonObject settings) {
        super(id, title, FeatureType.RECORD_AUDIO, displayType, iconUrl, userRoles, startDate, priority, detailDisplayType, features, settings);
        getSettingInt("save_recordings", _settings);
        _duration = getSettingInt("duration", _settings);
        _exampleUrl = getSettingString("example", _settings);
        _emailAddress = getSettingString("email", _settings);
        _emailSubject = getSettingString("subject", _settings);
        _emailMessage = getSettingString("message", _settings);
        _directions = getSettingString("directions_text", _settings);
        _disclaimer = getSettingString("disclaimer_text", _settings);
        getSettingColor(Color.BLACK, "section_header");
        _foregroundColor = getSettingColor(Color.BLACK, "section_text");
        _backgroundColor = getSettingColor(Color.WHITE, "section_color");
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    public int getDuration() {
        return _duration;
    }

    public String getExampleUrl() {
        return _exampleUrl;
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

    // Builds a new list on every call. Specs are matched in order, so a disabled button takes the
    // first color even when it is also pressed, and the empty default spec must stay last because
    // it matches any state. Each of the first three colors is looked up in the button text list
    // for that single state, falling back to the foreground color when no spec there matches; e.g.
    // a list defining only a pressed color yields the foreground color for disabled and selected.
    // The default slot always uses the foreground color, not the text list's own default.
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

    // With EXTERNAL detail display only an error is logged and nothing is shown, whereas
    // fragmentForContainer below returns a fragment without checking the display type.
    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, RecordAudioFragment.newInstance(this));
        } else {
            Log.e("RecordAudio", "Record Audio Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean showTabs) {
        return RecordAudioFragment.newInstance(this);
    }
}
