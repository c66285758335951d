/*
 * Holds the Google Analytics tracking id from the settings and keeps the user's opt-out flag in
 * SharedPreferences, mirroring it into the analytics SDK.
 */
package com.quavaren.wallaby.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class GoogleAnalytics extends Api {
    public final String _id;

    public GoogleAnalytics(final JsonObject settings) {
        super(ApiType.GOOGLE_ANALYTICS, settings);
        _id = getSettingString("id");
        getSettingsBoolean("exceptions", false);
    }

    public String getId() {
        return _id;
    }

    public static boolean isGoogleAnalyticsEnabled(SharedPreferences preferences) {
        // The preference stores opt-out, so enabled is its negation and an unset flag means
        // enabled.
        return !preferences.getBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", false);
    }

    public static void setGoogleAnalyticsEnabled(Context context, SharedPreferences preferences, boolean value) {
        // Writes the inverted value to the preference and applies it to the SDK's app-level
        // opt-out too.
        preferences.edit().putBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", !value).apply();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).setAppOptOut(!value);
    }
}
