/*
 * Represents one ad cue point played on a stream as a playlist item, holding the cue-point Bundle,
 * the time it played, and the stream's name and id. It converts to and from a compact JSON object:
 * "c" holds the cue point, "t" the play time in epoch milliseconds, "p" the stream name and "d"
 * the stream id, and the JSON constructor reads exactly what toJson writes. Equality and hashing
 * look only at the cue-point contents, so items played at different times or on different streams
 * compare equal when their cue points match.
 */
package com.quavaren.media;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TritonAd extends PlaylistItem {

    public final Bundle _cuePoint;
    public final Date _playedAt;
    public final String _streamName;
    public final int  _streamId;

    public TritonAd(Bundle cuePoint, String streamName, int streamId) {
        // Stamps the item with the current time at construction.
        this(cuePoint, new Date(), streamName, streamId);
    }

    public TritonAd(Bundle cuePoint, Date playedAt, String streamName, int streamId) {
        _cuePoint = cuePoint;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    private static Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {

        // The "c" member must be an object; getJSONObject throws JSONException when it is missing
        // or of another type, and that exception propagates out of the JSON constructor.
        JSONObject cuePointJson = jsonObject.getJSONObject("c");
        Bundle cuePoint = new Bundle(cuePointJson.length());

        for (Iterator<String> it = cuePointJson.keys(); it.hasNext(); ) {
            String key = it.next();
            // Each value is probed three ways and its stored type is chosen below. For example, 5
            // gives 5.0 and 5, so it is stored as an int; 2.5 gives 2.5 and 2, so it is stored as
            // a double; "abc" gives NaN from optDouble, so it is stored as a string. A numeric
            // string such as "7" also parses as a number and becomes an int.
            double number = cuePointJson.optDouble(key);
            String string = cuePointJson.optString(key);
            int integer = cuePointJson.optInt(key, Integer.MIN_VALUE);

            Log.d("TritonAd", "jsonToBundle " + key + ": " + string + " / " + number + " / " + integer);

            if (!Double.isNaN(number)) {
                if (integer == number) {
                    cuePoint.putInt(key, integer);
                } else {
                    cuePoint.putDouble(key, number);
                }
            } else if (string != null) {
                cuePoint.putString(key, string);
            }
        }

        return cuePoint;
    }

    public TritonAd(JSONObject jsonObject) throws JSONException {
        // Play time ("t") and stream name ("p") are required and throw JSONException when absent,
        // while the stream id ("d") falls back to 0.
        this(
            jsonToBundle(jsonObject),
            new Date(jsonObject.getLong("t")),
            jsonObject.getString("p"),
            jsonObject.optInt("d", 0));
    }

    @Override
    public final @NonNull JSONObject toJson() throws JSONException {
        JSONObject cuePoint = new JSONObject();

        for (String key : _cuePoint.keySet()) {
            Object object = _cuePoint.get(key);
            // Each Bundle value goes through JSONObject.wrap so that numbers and strings are
            // stored as JSON values that jsonToBundle can read back.
            cuePoint.put(key, JSONObject.wrap(object));
        }

        return new JSONObject()
                .put("c", cuePoint)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    public Bundle getCuePoint() {
        return _cuePoint;
    }

    @Override
    public @NonNull Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public final int getPlaylistItemType() {
        return 3;
    }

    @Override
    public int getStreamId() {
        return _streamId;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    /**
     * Compares two Bundles key by key over the union of both key sets. Any key missing from either
     * side, or any pair of values that fails the checks below, returns false; null matches only
     * null.
     */
    public static boolean equalBundles(Bundle one, Bundle two) {
        // Returns early on a size mismatch, for example two keys against three.
        if (one.size() != two.size()) return false;

        Set<String> setOne = new ArraySet<>(one.keySet());
        Set<String> setTwo = new ArraySet<>(two.keySet());
        Set<String> allKeys = new ArraySet<>(setOne);
        allKeys.addAll(setTwo);

        for (String key : allKeys) {
            if (one.containsKey(key) && two.containsKey(key)) {
                Object valueOne = one.get(key);
                Object valueTwo = two.get(key);

                if (valueOne instanceof Bundle && valueTwo instanceof Bundle &&
                        !equalBundles((Bundle)valueOne, (Bundle)valueTwo)) {
                    return false;
                } else if (valueOne == null) {
                    if (valueTwo != null) {
                        return false;
                    }
                } else if (!valueOne.equals(valueTwo)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TritonAd other = (TritonAd) o;
        // Compares only the cue points and ignores play time, stream name and stream id.
        return equalBundles(_cuePoint, other._cuePoint);
    }

    @Override
    public int hashCode() {
        // Sums one term per key, so the result does not depend on key order, and equal keys with
        // equal values contribute equal terms.
        int hash = 0;
        for (String key : _cuePoint.keySet()) {
            Object value = _cuePoint.get(key);
            hash += key.hashCode() ^ (value == null ? 0 : value.hashCode());
        }
        return hash;
    }
}
