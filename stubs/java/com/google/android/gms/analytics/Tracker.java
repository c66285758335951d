// Stand-in for Google Analytics' Tracker (not served by any registry): there is no analytics service, so hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {}
}
