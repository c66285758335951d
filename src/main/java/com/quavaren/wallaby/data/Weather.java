/*
 * Parses a current-weather JSON object into a city, a condition id, an icon code, a description
 * and a temperature in both Fahrenheit and Celsius. The input temperature is in kelvin, and both
 * scales are rounded to whole degrees. getWeatherString maps the condition id to a glyph string
 * through one static table that is built on first use and then shared by every instance.
 */
package com.quavaren.wallaby.data;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {

    /**
     * Guards the one-time build of _weatherIdMap; readers skip the lock once the table exists.
     */
    public static final Object WEATHER_MAP_LOCK = new Object();

    public static transient SparseArray<String> _weatherIdMap;

    public final String city;
    public final int weatherId;
    public final String icon;
    public final String description;
    /**
     * Whole degrees Fahrenheit; celsius holds the same reading in whole degrees Celsius.
     */
    public final int temperature;
    public final int celsius;

    /**
     * Every key read here is required: a missing one, or a weather array with no elements, makes
     * the org.json getter throw JSONException, and no Weather is built.
     */
    public Weather(JSONObject root) throws JSONException {
        root.getLong("id");
        city = root.getString("name");
        JSONArray weatherArray = root.getJSONArray("weather");
        // Only the first condition is used; any further entries are ignored.
        JSONObject weather = weatherArray.getJSONObject(0);
        weatherId = weather.getInt("id");
        icon = weather.getString("icon");
        description = weather.getString("description");
        JSONObject mainData = root.getJSONObject("main");
        float tempKelvin = (float)mainData.getDouble("temp");
        // Kelvin to Fahrenheit: 300 K gives 300*9/5 = 540, minus 459.67 is 80.33, rounded to 80;
        // the next line gives 300 - 273.15 = 26.85, rounded to 27.
        temperature = Math.round((tempKelvin * 9f / 5f) - 459.67f);
        celsius = Math.round(tempKelvin - 273.15f);
    }

    /**
     * Reads the shared table into a local once, builds it under the lock only if it is still null
     * after a second check, and looks up weatherId in whichever table it ends up holding.
     */
    public String getWeatherString() {
        SparseArray<String> weatherIdMap = _weatherIdMap;
        if (weatherIdMap == null) {
            synchronized (WEATHER_MAP_LOCK) {
                // Re-checks inside the lock so a thread that waited does not rebuild a table
                // another thread has just stored.
                if ((weatherIdMap = _weatherIdMap) == null) {
                    // Maps weather condition ids to icon font glyphs
                    weatherIdMap = new SparseArray<>(61);
                    weatherIdMap.put(200, "\uf01e");
                    weatherIdMap.put(201, "\uf01e");
                    weatherIdMap.put(202, "\uf01e");
                    weatherIdMap.put(210, "\uf016");
                    weatherIdMap.put(211, "\uf016");
                    weatherIdMap.put(212, "\uf016");
                    weatherIdMap.put(221, "\uf016");
                    weatherIdMap.put(230, "\uf01e");
                    weatherIdMap.put(231, "\uf01e");
                    weatherIdMap.put(232, "\uf01e");
                    weatherIdMap.put(300, "\uf01c");
                    weatherIdMap.put(301, "\uf01c");
                    weatherIdMap.put(302, "\uf019");
                    weatherIdMap.put(310, "\uf017");
                    weatherIdMap.put(311, "\uf019");
                    weatherIdMap.put(312, "\uf019");
                    weatherIdMap.put(313, "\uf01a");
                    weatherIdMap.put(314, "\uf019");
                    weatherIdMap.put(321, "\uf01c");
                    weatherIdMap.put(500, "\uf01c");
                    weatherIdMap.put(501, "\uf019");
                    weatherIdMap.put(502, "\uf019");
                    weatherIdMap.put(503, "\uf019");
                    weatherIdMap.put(504, "\uf019");
                    weatherIdMap.put(511, "\uf017");
                    weatherIdMap.put(520, "\uf01a");
                    weatherIdMap.put(521, "\uf01a");
                    weatherIdMap.put(522, "\uf01a");
                    weatherIdMap.put(531, "\uf01d");
                    weatherIdMap.put(600, "\uf01b");
                    weatherIdMap.put(601, "\uf01b");
                    weatherIdMap.put(602, "\uf0b5");
                    weatherIdMap.put(611, "\uf017");
                    weatherIdMap.put(612, "\uf017");
                    weatherIdMap.put(615, "\uf017");
                    weatherIdMap.put(616, "\uf017");
                    weatherIdMap.put(620, "\uf017");
                    weatherIdMap.put(621, "\uf01b");
                    weatherIdMap.put(622, "\uf01b");
                    weatherIdMap.put(701, "\uf01a");
                    weatherIdMap.put(711, "\uf062");
                    weatherIdMap.put(721, "\uf0b6");
                    weatherIdMap.put(731, "\uf063");
                    weatherIdMap.put(741, "\uf014");
                    weatherIdMap.put(761, "\uf063");
                    weatherIdMap.put(762, "\uf063");
                    weatherIdMap.put(771, "\uf011");
                    weatherIdMap.put(781, "\uf056");
                    weatherIdMap.put(800, "\uf00d");
                    weatherIdMap.put(801, "\uf011");
                    weatherIdMap.put(802, "\uf011");
                    weatherIdMap.put(803, "\uf012");
                    weatherIdMap.put(804, "\uf013");
                    weatherIdMap.put(900, "\uf056");
                    weatherIdMap.put(901, "\uf01d");
                    weatherIdMap.put(902, "\uf073");
                    weatherIdMap.put(903, "\uf076");
                    weatherIdMap.put(904, "\uf072");
                    weatherIdMap.put(905, "\uf021");
                    weatherIdMap.put(906, "\uf015");
                    weatherIdMap.put(957, "\uf050");
                    // Stored only after all 61 entries, matching the initial capacity, have been
                    // added.
                    _weatherIdMap = weatherIdMap;
                }
            }
        }
        // Ids missing from the table, e.g. 999, return "" rather than null.
        return weatherIdMap.get(weatherId, "");
    }
}
