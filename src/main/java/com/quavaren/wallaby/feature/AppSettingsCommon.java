/*
 * Describes the app-settings feature: it turns configuration flags into an ordered list of setting
 * types. It also provides static helpers that send and read setting-change broadcasts inside the
 * app. A change travels as an intent with action SETTING_CHANGE, a MIME type naming the setting
 * and a wbsetting: URI holding the value. Senders call broadcastSettingChange, while listeners
 * register with one of the register helpers and decode with the getters. The constructor fills the
 * list from configuration, and getSettingsList adds the platform-dependent entries on its first
 * call.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.ApiType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AppSettingsCommon extends Feature {

    /**
     * Each constant pairs a name and a description string resource with two flags; hasStatus is
     * true only for PUSH_SUBSCRIPTIONS_WITH_STATUS, which otherwise shares its strings with
     * PUSH_SUBSCRIPTIONS. The lowercased constant name is also the last part of the broadcast MIME
     * type, so renaming a constant changes which receivers match.
     */
    public enum SettingType {
        PUSH_NOTIFICATIONS(R.string.push_notifications,
                R.string.push_notifications_desc,
                true,
                false),
        PUSH_SUBSCRIPTIONS(R.string.push_subscriptions,
                R.string.push_subscriptions_desc,
                false,
                false),
        PUSH_SUBSCRIPTIONS_WITH_STATUS(R.string.push_subscriptions,
                R.string.push_subscriptions_desc,
                false,
                true),
        WEATHER(R.string.weather,
                R.string.weather_desc,
                true,
                false),
        WEATHER_UNIT(R.string.weather_unit,
                R.string.weather_unit_desc,
                false,
                false),
        AUTOSTART(R.string.autostart,
                R.string.autostart_desc,
                true,
                false),
        REMEMBER_LAST_STREAM(R.string.remember_last_stream,
                R.string.remember_last_stream_desc,
                true,
                false),
        AUTOPLAY_AUDIO(R.string.autoplay_audio,
                R.string.autoplay_audio_desc,
                true,
                false),
        AUTOPLAY_VIDEO(R.string.autoplay_video,
                R.string.autoplay_video_desc,
                true,
                false),
        PLAYBACK_QUALITY(R.string.playback_quality,
                R.string.playback_quality_desc,
                false,
                false),
        GOOGLE_PRIVACY(R.string.google_privacy,
                R.string.google_privacy_desc,
                true,
                false);

        private final int _nameId;
        private final int _descriptionId;
        private final boolean _isOnOff;
        private final boolean _hasStatus;

        SettingType(int nameId, int descriptionId, boolean isOnOff, boolean hasStatus) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = isOnOff;
            _hasStatus = hasStatus;
        }

        public int getDescriptionId() {
            return _descriptionId;
        }

        public int getNameId() {
            return _nameId;
        }

        public boolean isOnOff() {
            return _isOnOff;
        }

        public boolean hasStatus() {
            return _hasStatus;
        }
    }

    /**
     * Maps the flag to "on" or "off"; the boolean readers below treat only "on" as true, so these
     * strings must stay in step with them.
     */
    public static void broadcastSettingChange(Context context, SettingType setting, boolean on) {
        broadcastSettingChange(context, setting, on ? "on" : "off");
    }

    /**
     * Sends action SETTING_CHANGE with type "vnd.quavaren.wbsetting/<lowercased name>" and data
     * "wbsetting:<value>". For example, AUTOSTART turned on gives type
     * vnd.quavaren.wbsetting/autostart and data wbsetting:on. The broadcast stays inside the app
     * through LocalBroadcastManager.
     */
    public static void broadcastSettingChange(Context context, SettingType setting, String value) {
        Intent intent = new Intent("com.quavaren.wallaby.SETTING_CHANGE");
        // Locale.US keeps the lowercasing independent of the device language, so AUTOPLAY_AUDIO
        // always becomes autoplay_audio and matches the types the register helpers build the same
        // way.
        String type = "vnd.quavaren.wbsetting/" + setting.name().toLowerCase(Locale.US);

        intent.setDataAndType(Uri.parse("wbsetting:" + value), type);
        Log.d("AppSettings", "broadcastSettingChange: "
                + intent.getAction() + " " + intent.getType() + " " + intent.getDataString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Recovers the setting from the MIME type. It returns null when the action differs, the intent
     * has no type or the remainder names no constant. For example,
     * vnd.quavaren.wbsetting/weather_unit becomes WEATHER_UNIT.
     */
    public static SettingType getSettingTypeFromBroadcast(Intent intent) {
        SettingType result = null;

        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())) {
            String type = intent.getType();
            try {
                if (type != null) {
                    // strip the "vnd.quavaren.wbsetting/" prefix
                    String name = type.substring(23).toUpperCase(Locale.US);
                    // valueOf throws IllegalArgumentException for a name with no matching
                    // constant; the catch below logs it and leaves the result null.
                    result = SettingType.valueOf(name);
                }
            } catch (IllegalArgumentException e) {
                Log.e("AppSettings", "Got bad MIME type: " + type, e);
            }
        }
        return result;
    }

    /**
     * Reads the value of any setting change without checking which setting it is, so the URI
     * wbsetting:off yields off. It returns null for another action or an intent without data.
     */
    public static String getStringValueFromBroadcast(Intent intent) {
        String result = null;

        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                result = data.getSchemeSpecificPart();
            }
        }
        return result;
    }

    /**
     * Returns a value only when the intent's type is exactly the one built for this setting, so a
     * receiver registered for several settings can pick out one of them.
     */
    public static String getBroadcastValueForSetting(SettingType setting, Intent intent) {
        String result = null;
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())) {
            String type = "vnd.quavaren.wbsetting/" + setting.name().toLowerCase(Locale.US);
            if (type.equals(intent.getType())) {
                Uri data = intent.getData();
                if (data != null) {
                    result = data.getSchemeSpecificPart();
                }
            }
        }
        return result;
    }

    /**
     * Three-way result: null when no value is found for this setting, true for "on", and false for
     * any other string such as "off".
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType setting, Intent intent) {
        String value = getBroadcastValueForSetting(setting, intent);
        return (value != null) ? "on".equals(value) : null;
    }

    public static Boolean getBooleanValueFromBroadcast(Intent intent) {
        String value = getStringValueFromBroadcast(intent);
        return (value != null) ? "on".equals(value) : null;
    }

    /**
     * A null array registers for every setting through the wildcard type. Calling with no settings
     * at all passes an empty array, not null, so no data type is added in that case.
     */
    public static void registerSettingChangeReceiverForSettings(Context context, BroadcastReceiver receiver, AppSettingsCommon.SettingType... settings) {
        try {
            IntentFilter filter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE");
            Log.d("AppSettings", "registerSettingChangeReceiver action: com.quavaren.wallaby.SETTING_CHANGE");
            if (settings == null) {
                filter.addDataType("vnd.quavaren.wbsetting/*");
                Log.d("AppSettings", "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/*");
            } else {
                for (AppSettingsCommon.SettingType setting : settings) {
                    filter.addDataType("vnd.quavaren.wbsetting/" + setting.name().toLowerCase(Locale.US));
                    Log.d("AppSettings", "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/" + setting.name().toLowerCase(Locale.US));
                }
            }
            // The broadcasts carry wbsetting: URIs. An intent filter that lists data types but no
            // scheme only matches URIs without a scheme or with content: or file:, so this scheme
            // is needed for a match.
            filter.addDataScheme("wbsetting");
            Log.d("AppSettings", "registerSettingChangeReceiver dataScheme: wbsetting");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e("AppSettings", "Bad MIME Type while registering change receiver: " + e.getMessage(), e);
        }
    }

    /**
     * Registers for one setting, or for every setting through the wildcard type when setting is
     * null. If the type string is rejected, the exception is logged and the receiver is not
     * registered.
     */
    public static void registerSettingChangeReceiverForSetting(Context context, SettingType setting, BroadcastReceiver receiver) {
        try {
            IntentFilter filter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE", "vnd.quavaren.wbsetting/" + (setting == null ? "*" : setting.name().toLowerCase(Locale.US)));
            filter.addDataScheme("wbsetting");
            Log.d("AppSettings", "registerSettingChangeReceiver: "
                    + filter.getAction(0) + " " + filter.getDataType(0) + " "
                    + filter.getDataScheme(0));
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e("AppSettings", "Bad MIME Type: vnd.quavaren.wbsetting/" + (setting == null ? "*" : setting.name().toLowerCase(Locale.US)), e);
        }
    }

    public final boolean _hasCredits;
    public final boolean _hasVersion;
    /**
     * The constructor adds the configured entries, and getSettingsList later inserts the
     * platform-dependent ones, so the list is incomplete before that call.
     */
    public final ArrayList<SettingType> _allSettings;

    /**
     * Set by getSettingsList after its one-time insertions, so repeated calls do not add the same
     * entries again.
     */
    public boolean _addedStaticSettings = false;
    
    public AppSettingsCommon(int id, String name, DisplayType displayType, String icon,
                      List<String> tags, String detailTitle, int rotateInterval, DetailDisplayType detailDisplayType,
                      int detailRotateInterval, JsonObject settings) {
        super (id, name, FeatureType.APP_SETTINGS, displayType, icon, tags, detailTitle, rotateInterval, detailDisplayType,
                detailRotateInterval, settings);
        _hasCredits = getSettingBoolean("quavaren_credits");
        _hasVersion = getSettingBoolean("versioning");
        _allSettings = new ArrayList<>(_settings.entrySet().size());
        if (getSettingBoolean("weather")) {
            _allSettings.add(SettingType.WEATHER);
            // WEATHER_UNIT is added only when weather is also enabled, and always directly after
            // WEATHER.
            if (getSettingBoolean("weather_unit")) {
                _allSettings.add(SettingType.WEATHER_UNIT);
            }
        }
        // These entries keep this fixed order whatever the order of keys in the configuration;
        // REMEMBER_LAST_STREAM is read from the remember_last key.
        if (getSettingBoolean("autostart")) {
            _allSettings.add(SettingType.AUTOSTART);
        }
        if (getSettingBoolean("remember_last")) {
            _allSettings.add(SettingType.REMEMBER_LAST_STREAM);
        }
        if (getSettingBoolean("autoplay_audio")) {
            _allSettings.add(SettingType.AUTOPLAY_AUDIO);
        }
        if (getSettingBoolean("autoplay_video")) {
            _allSettings.add(SettingType.AUTOPLAY_VIDEO);
        }
        if (getSettingBoolean("playback_quality")) {
            _allSettings.add(SettingType.PLAYBACK_QUALITY);
        }
    }

    public abstract AppSettings getAppSettings();

    public abstract boolean hasSubscriptions(FeatureSupportInterface fsi);
    
    public boolean hasCredits() {
        return _hasCredits;
    }
    
    public boolean hasVersion() {
        return _hasVersion;
    }

    /**
     * Push notifications go to index 0 and a subscription entry to index 1, ahead of the
     * configured entries; GOOGLE_PRIVACY goes last when an analytics API exists. Suppose weather
     * and autostart are configured and push, subscriptions and analytics are all available. The
     * result is then PUSH_NOTIFICATIONS, a subscription type, WEATHER, AUTOSTART, GOOGLE_PRIVACY.
     * Only the fsi of the first call decides what is added, and the same list object is returned
     * each time.
     */
    public List<SettingType> getSettingsList(FeatureSupportInterface fsi) {
        if (!_addedStaticSettings) {
            if (fsi.hasPushMessaging()) {
                _allSettings.add(0, SettingType.PUSH_NOTIFICATIONS);
                if (hasSubscriptions(fsi)) {
                    // Instances of AppSettings get the variant whose hasStatus flag is true; other
                    // subclasses get the plain subscription entry.
                    SettingType type = (this instanceof AppSettings) ? SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS
                                                                   : SettingType.PUSH_SUBSCRIPTIONS;
                    _allSettings.add(1, type);
                }
            }
            if (fsi.getApiOfType(ApiType.GOOGLE_ANALYTICS) != null) {
                _allSettings.add(SettingType.GOOGLE_PRIVACY);
            }
            _addedStaticSettings = true;
        }
        return _allSettings;
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean forTile) {
        return AppSettingsFragment.newInstance(getAppSettings());
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // Selection with the EXTERNAL detail display type is logged as an error and ignored;
        // otherwise the settings fragment is shown through fsi.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e("AppSettings", "App Settings Feature cannot be used with external detail display type.");
            return;
        }
        fsi.showFeatureFragment(this, AppSettingsFragment.newInstance(getAppSettings()));
    }
}
