/*
 * Configures a registration feature with reason text, one legal link and optional limits on
 * streaming and podcasts; each limit carries a maximum count and three tiers of prompt text. The
 * constructor reads these from the JSON settings and builds the stream limits before the podcast
 * limits, so that the podcast limits can reuse the stream prompts. Both display paths depend on a
 * RegistrationClient supplied through FeatureSupportInterface. Selecting the feature shows the
 * client's loyalty fragment, embedding it in a container yields an EmptyFeatureFragment, and
 * either path logs an error when no client is configured.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.api.ApiType;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
@SuppressLint("ParcelCreator")
public class Registration extends Feature {

    public final String _reasonText;
    public final String _legalButtonText;
    public final String _legalButtonLink;
    public final boolean streamLimited;
    public final boolean podcastLimited;
    public final LimitSettings streamLimitSettings;
    public final LimitSettings podcastLimitSettings;

    public Registration(int id, String title, DisplayType displayType, String iconUrl, List<String> userRoles, String startDate, int priority, DetailDisplayType detailDisplayType, int features, JsonObject settings) {
        super(id, title, FeatureType.REGISTRATION, displayType, iconUrl, userRoles, startDate, priority, detailDisplayType, features, settings);
        ApiType.getForValue(getSettingInt("api_type", _settings));
        _reasonText = getSettingString("reason_text", _settings);
        _legalButtonText = getSettingString("legal_name_1", _settings);
        _legalButtonLink = getSettingString("legal_url_1", _settings);

        // The limit flags are read separately from the limit objects, so a flag can be true while
        // its settings object is absent and the matching getter returns null.
        streamLimited = getSettingBoolean("limit_stream");
        podcastLimited = getSettingBoolean("limit_podcast");

        // A missing stream_settings object leaves streamLimitSettings null, which in turn stops
        // the podcast limits from inheriting prompts.
        JsonObject streamLimitSettingsObject = getSettingsObject("stream_settings", settings);
        this.streamLimitSettings = streamLimitSettingsObject != null ? new LimitSettings(streamLimitSettingsObject, null): null;

        // This must run after the stream limits are assigned, because they are passed as the base
        // whose prompts same_prompts copies.
        JsonObject podcastLimitSettingsObject = getSettingsObject("podcast_settings", settings);
        this.podcastLimitSettings = podcastLimitSettingsObject != null ? new LimitSettings(podcastLimitSettingsObject, streamLimitSettings): null;
    }

    public String getReasonText() {
        return _reasonText;
    }

    public String getLegalButtonText() {
        return _legalButtonText;
    }

    public String getLegalButtonLink() {
        return _legalButtonLink;
    }

    public boolean isStreamLimited() {
        return streamLimited;
    }

    public boolean isPodcastLimited() {
        return podcastLimited;
    }

    public LimitSettings getStreamLimitSettings() {
        return streamLimitSettings;
    }

    public LimitSettings getPodcastLimitSettings() {
        return podcastLimitSettings;
    }

    // Returns null when no client is configured, so callers must handle a null fragment. With a
    // client, the container gets an EmptyFeatureFragment rather than the loyalty fragment.
    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean showTabs) {
        RegistrationClient client = fsi.getRegistrationClient();
        if (client != null) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            Log.e("Registration", "Registration Feature cannot be used without a configured RegistrationClient.");
            return null;
        }
    }

    // Requires both a client and a non-EXTERNAL detail display; if either is missing, only an
    // error is logged.
    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        RegistrationClient client = fsi.getRegistrationClient();
        if (client != null && _detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, client.getLoyaltyFragment());
        } else {
            Log.e("Registration", "Registration Feature cannot be used with external detail display type or without a configured RegistrationClient.");
        }
    }

    // Limit rules for one kind of content: a maximum count plus text, sign-up and skip or decline
    // labels for the first, middle and last prompts. All fields are final and set once in the
    // constructor.
    public static class LimitSettings {

        public final int maxCount;
        public final String firstText;
        public final String firstSignUp;
        public final String firstSkip;
        public final String middleText;
        public final String middleSignUp;
        public final String middleSkip;
        public final String lastText;
        public final String lastSignUp;
        public final String lastNo;

        /**
         * maxCount always comes from this object. The nine prompt strings are copied from
         * baseSettings only when same_prompts is true and a base exists; otherwise they are read
         * from this object's own keys. A podcast object with same_prompts true but no stream
         * settings therefore still uses its own prompts.
         */
        public LimitSettings(JsonObject jsonObject, LimitSettings baseSettings) {
            this.maxCount = getSettingInt("max_count", jsonObject);
            boolean samePrompts = getSettingBoolean("same_prompts", jsonObject);
            if (samePrompts && baseSettings != null) {
                this.firstText = baseSettings.firstText;
                this.firstSignUp = baseSettings.firstSignUp;
                this.firstSkip = baseSettings.firstSkip;
                this.middleText = baseSettings.middleText;
                this.middleSignUp = baseSettings.middleSignUp;
                this.middleSkip = baseSettings.middleSkip;
                this.lastText = baseSettings.lastText;
                this.lastSignUp = baseSettings.lastSignUp;
                this.lastNo = baseSettings.lastNo;
            } else {
                this.firstText = getSettingString("first_text", jsonObject);
                this.firstSignUp = getSettingString("first_sign_up", jsonObject);
                this.firstSkip = getSettingString("first_skip", jsonObject);
                this.middleText = getSettingString("middle_text", jsonObject);
                this.middleSignUp = getSettingString("middle_sign_up", jsonObject);
                this.middleSkip = getSettingString("middle_skip", jsonObject);
                this.lastText = getSettingString("last_text", jsonObject);
                this.lastSignUp = getSettingString("last_sign_up", jsonObject);
                this.lastNo = getSettingString("last_no", jsonObject);
            }
        }

        public int getMaxCount() {
            return maxCount;
        }

        public String getFirstText() {
            return firstText;
        }

        public String getFirstSignUp() {
            return firstSignUp;
        }

        public String getFirstSkip() {
            return firstSkip;
        }

        public String getMiddleText() {
            return middleText;
        }

        public String getMiddleSignUp() {
            return middleSignUp;
        }

        public String getMiddleSkip() {
            return middleSkip;
        }

        public String getLastText() {
            return lastText;
        }

        public String getLastSignUp() {
            return lastSignUp;
        }

        public String getLastNo() {
            return lastNo;
        }
    }
}
