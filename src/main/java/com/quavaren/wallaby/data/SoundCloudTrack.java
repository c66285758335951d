/*
 * Turns SoundCloud track JSON into immutable fields and exposes them for playback and sharing. The
 * nested list request is a Volley GET that may append a limit parameter. It decodes the body in
 * the response's charset and builds one track per array element, all sharing a single date format.
 * Any JSON or date error fails the whole list as a ParseError. When shared, a track gives no
 * subject, its title as the message and its permalink as the link.
 */
package com.quavaren.wallaby.data;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A track as the SoundCloud API returns it; shared as its title and permalink.
 */
public class SoundCloudTrack implements Shareable {

    public final String _id;
    public final String _title;
    public final String _permalinkUrl;
    public final String _streamUrl;
    public final long _duration;
    public final Date _date;
    public final int _playbackCount;
    public final int _favoriteCount;

    /**
     * Missing id, title, permalink_url, stream_url, duration or created_at throws JSONException,
     * so a track never exists half-filled.
     */
    public SoundCloudTrack(JSONObject json, SimpleDateFormat dateFormat) throws JSONException {
        _id = json.getString("id");
        _title = json.getString("title");
        _permalinkUrl = json.getString("permalink_url");
        _streamUrl = json.getString("stream_url");
        // Milliseconds
        _duration = json.getLong("duration");
        try {
            // SimpleDateFormat keeps mutable parse state, so one instance must not parse on two
            // threads at once; the list request makes a fresh one for each response.
            _date = dateFormat.parse(json.getString("created_at"));
        } catch (ParseException e) {
            // Rethrowing as JSONException lets the list request treat a bad date like any other
            // malformed track.
            throw new JSONException("Invalid created_at value: " + e.getMessage());
        }
        // optInt gives 0 when a count is missing or not numeric, so both counts are never absent.
        _playbackCount = json.optInt("playback_count");
        _favoriteCount = json.optInt("favoritings_count");
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getPermalinkUrl() {
        return _permalinkUrl;
    }

    /**
     * The stream needs the app's client id; the result also serves as the track's media key.
     */
    public String getStreamUrl(String clientId) {
        // Uri.Builder keeps any query already on the stream URL and appends client_id after it,
        // encoding the value.
        return Uri.parse(_streamUrl).buildUpon().appendQueryParameter("client_id", clientId).build().toString();
    }

    public long getDuration() {
        return _duration;
    }

    public Date getDate() {
        return _date;
    }

    public int getPlaybackCount() {
        return _playbackCount;
    }

    public int getFavoriteCount() {
        return _favoriteCount;
    }

    @Override
    public String getSubject() {
        // With a null subject, a share carries only the message and the link.
        return null;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        return _permalinkUrl;
    }

    /**
     * Loads the JSON array of tracks at url, asking for at most limit of them (0 asks for the
     * server's default).
     */
    public static class SoundCloudTrackListRequest extends JsonRequest<List<SoundCloudTrack>> {

        public SoundCloudTrackListRequest(String url, int limit, Response.Listener<List<SoundCloudTrack>> listener,
                                          Response.ErrorListener errorListener) {
            // A limit of 0 or below leaves url untouched. For example, a limit of 50 appends
            // limit=50 after any query the url already has.
            super(Method.GET, limit > 0 ? Uri.parse(url).buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build().toString() : url,
                    null, listener, errorListener);
        }

        @Override
        protected Response<List<SoundCloudTrack>> parseNetworkResponse(NetworkResponse response) {
            try {
                // parseCharset falls back to UTF-8 when the response headers name no charset.
                final JSONArray array = new JSONArray(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
                // The pattern expects slash-separated date parts, the time and a numeric zone
                // offset. Locale.US keeps parsing independent of the device's locale.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
                final ArrayList<SoundCloudTrack> tracks = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    tracks.add(new SoundCloudTrack(array.getJSONObject(i), dateFormat));
                }
                // Volley caches the list according to the response's cache headers.
                return Response.success(tracks, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                // One malformed element discards the whole list, not just that track.
                return Response.error(new ParseError(e));
            }
        }
    }
}
