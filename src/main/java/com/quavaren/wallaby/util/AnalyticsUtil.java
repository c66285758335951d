/*
 * Wraps the Google Analytics singleton for the app. initialize sets dry-run and opt-out and
 * creates a Tracker from the config's analytics API id. onResume refreshes the opt-out from
 * preferences, onStop flushes queued hits, and logEvent builds and sends event hits. The config
 * may arrive after construction through setAppConfig, but it has to be set before initialize for a
 * tracker to exist; until then logEvent sends nothing.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.data.AppConfig;

import java.util.Arrays;

/**
 * Sends the app's events to Google Analytics under the tracking id of the config's Google
 * Analytics API. Without that API nothing is sent.
 */
public class AnalyticsUtil {
    public final Context _context;
    public AppConfig _appConfig;
    public Tracker _tracker;

    public AnalyticsUtil(Context context) {
        this(context, null);
    }

    public AnalyticsUtil(Context context, AppConfig appConfig) {
        _context = context;
        _appConfig = appConfig;
    }

    public boolean isAppConfigSet() {
        return _appConfig != null;
    }

    public void setAppConfig(AppConfig appConfig) {
        _appConfig = appConfig;
    }

    public void initialize(SharedPreferences preferences, boolean dryRun) {
        com.google.android.gms.analytics.GoogleAnalytics analytics = analytics();
        analytics.setDryRun(dryRun);
        // The opt-out is applied from preferences on every initialize as well as on each resume.
        onResume(preferences);
        GoogleAnalytics api = _appConfig != null ? (GoogleAnalytics) _appConfig.getApiOfType(ApiType.GOOGLE_ANALYTICS) : null;
        if (api != null) {
            // Calling initialize again replaces the tracker; when the config has no analytics API,
            // an earlier tracker is left in place.
            _tracker = analytics.newTracker(api.getId());
        }
    }

    public void onResume(SharedPreferences preferences) {
        // The user may have changed the opt-out setting meanwhile.
        analytics().setAppOptOut(!GoogleAnalytics.isGoogleAnalyticsEnabled(preferences));
    }

    public void onStop() {
        // Sends hits that are queued locally right away, instead of waiting for the library's next
        // dispatch.
        analytics().dispatchLocalHits();
    }

    /**
     * The event type is the category; the first data value is the action (or the type when there
     * is none) and the rest make the label.
     */
    public void logEvent(EventTrackerInterface.EventType eventType, String... data) {
        // Example: for an event type named X, logEvent(X, "a", "b", "c") gives category X, action
        // "a" and label "b, c". With no data, both category and action are X and no label is set.
        if (_tracker == null) return;
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(eventType.name())
                .setAction(data.length > 0 ? data[0] : eventType.name());
        if (data.length > 1) {
            event.setLabel(TextUtils.join(", ", Arrays.copyOfRange(data, 1, data.length)));
        }
        _tracker.send(event.build());
    }

    private com.google.android.gms.analytics.GoogleAnalytics analytics() {
        // The instance is fetched on every call rather than stored; the library returns its
        // process-wide singleton for the context.
        return com.google.android.gms.analytics.GoogleAnalytics.getInstance(_context);
    }
}
