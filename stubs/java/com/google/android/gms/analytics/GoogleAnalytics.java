// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl is not served by any registry): keeps the app-wide opt-out; trackers send nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    /**
     * Ignored here, as newTracker ignores its trackingId.
     */
    public void setDryRun(boolean dryRun) {}

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /** There is no analytics service: hits are not kept. */
    public void dispatchLocalHits() {}
}
