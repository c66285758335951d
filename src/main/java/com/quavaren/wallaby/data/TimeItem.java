/*
 * Represents one timed entry with optional text, image and link fields and an optional start and
 * stop instant. It can be built directly or from a compact JSON object whose one-letter keys
 * toJson writes back out. compareTo orders items by start time, then by title, and the Shareable
 * methods expose the title as the message together with the link.
 */
package com.quavaren.wallaby.data;

import com.quavaren.wallaby.ext.JSONObjectKt;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeItem implements Comparable<TimeItem>, Shareable {

    public final String _id;
    public final String _title;
    public final String _subtitle;
    public final String _content;
    public final String _imageLink;
    public final String _link;
    public final Date _startTime;
    public final Date _stopTime;

    public TimeItem(String id, String title, String subtitle, String content, String imageLink,
                    String link, Date startTime, Date stopTime) {
        _id = id;
        _title = title;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _link = link;
        _startTime = startTime;
        _stopTime = stopTime;
    }

    /**
     * Only "id" is required, and getString throws JSONException when it is absent; "dt" and "dp"
     * hold epoch milliseconds, so a stored 0 gives a Date at the epoch rather than null.
     */
    public TimeItem(JSONObject json) throws JSONException {
        _id = json.getString("id");
        _title = JSONObjectKt.optStringNull(json, "t");
        _subtitle = JSONObjectKt.optStringNull(json, "s");
        _content = JSONObjectKt.optStringNull(json, "c");
        _imageLink = JSONObjectKt.optStringNull(json, "i");
        _link = JSONObjectKt.optStringNull(json, "l");
        _startTime = json.has("dt") ? new Date(json.getLong("dt")) : null;
        _stopTime = json.has("dp") ? new Date(json.getLong("dp")) : null;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    public String getId() {
        return _id;
    }

    public String getImageLink() {
        return _imageLink;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getStopTime() {
        return _stopTime;
    }

    /**
     * Shareable gets no subject, only the title as its message.
     */
    @Override
    public String getSubject() {
        return null;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Writes the same keys the JSON constructor reads; putOpt leaves out null strings and null
     * times are skipped, so a missing key stands for null. Returns null instead of throwing if a
     * put fails.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", _id);
            json.putOpt("t", _title);
            json.putOpt("s", _subtitle);
            json.putOpt("c", _content);
            json.putOpt("i", _imageLink);
            json.putOpt("l", _link);
            if (_startTime != null) {
                json.put("dt", _startTime.getTime());
            }
            if (_stopTime != null) {
                json.put("dp", _stopTime.getTime());
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Example: two items starting at 5000 ms titled "Beta" and "Alpha" give a positive result, so
     * "Alpha" sorts first; at start time 0 they compare as 0 whatever their titles.
     */
    @Override
    public int compareTo(TimeItem another) {
        // First compare start times
        int startComparison = _startTime.compareTo(another._startTime);
        // Both start times must be non-null, or this throws. Ties fall back to title, unless the
        // start time is epoch zero or both titles are null. A null title sorts first.
        if (startComparison != 0 || _startTime.getTime() == 0
                || (_title == null && another._title == null)) {
            // Different start times, a zero start time, or no titles: order by start time
            return startComparison;
        }
        if (_title == null) {
            return -1;
        }
        if (another._title == null) {
            return 1;
        }

        // Same non-zero start time and a title: order by title
        return _title.compareTo(another._title);
    }
}
