/*
 * Looks up album artwork for a Song through a web store search and delivers a single image URL
 * string. The query term is the artist plus the title. parseNetworkResponse runs the results
 * through six match passes, from exact artist and title down to artist alone, each tried first
 * with the plain artist and then with "The " prefixed. The first hit's 100-pixel artwork link is
 * rewritten to ask for 600x600, and an empty string is delivered when nothing matches.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quavaren.media.Song;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtLinkRequest extends JsonRequest<String> {
    /**
     * limit=5 asks for at most five results, so every match pass looks only at those.
     */
    public static final Uri ALBUM_ART_URI = Uri.parse(
            "http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/" +
                    "wsSearch?entity=song&limit=5");

    public final String _artist;
    public final String _title;
    public final Song _song;

    public AlbumArtLinkRequest(Song song,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The null request body suits a GET; artist and title are joined with a space and encoded
        // by appendQueryParameter.
        super(Method.GET, ALBUM_ART_URI.buildUpon()
                .appendQueryParameter("term", song.getArtistName() + " " + song.getTitle())
                .build().toString(), null, listener, errorListener);
        _artist = song.getArtistName();
        _title = song.getTitle();
        _song = song;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    public final Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray results = jsonObject.getJSONArray("results");

            // Try the strictest matches first
            String url = tryExactMatch(results, false);
            if (url == null) url = tryExactMatch(results, true);
            if (url == null) url = trySubstringMatch(results, false);
            if (url == null) url = trySubstringMatch(results, true);
            if (url == null) url = tryArtistMatch(results, false);
            if (url == null) url = tryArtistMatch(results, true);
            // An empty string rather than null, so the listener still gets a success, with no URL,
            // when nothing matches.
            if (url == null) url = "";

            // Ask for larger artwork than the 100x100 link the search returns
            url = url.replace("100x100", "600x600");

            return Response.success(url, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // A missing results array, or a matched result without artworkUrl100, ends up here as
            // a ParseError.
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Matches when the artist equals artistName and the title equals either trackName or
     * trackCensoredName, ignoring case. With addThe, "Beatles" is compared as "The Beatles".
     * Missing fields read as empty strings through optString, so they never match.
     */
    public final String tryExactMatch(JSONArray results, boolean addThe) throws JSONException {
        String artist = _artist;
        if (addThe) artist = "The " + artist;

        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            if (artist.equalsIgnoreCase(result.optString("artistName"))) {
                if (_title.equalsIgnoreCase(result.optString("trackName"))
                        || _title.equalsIgnoreCase(result.optString("trackCensoredName"))) {
                    return result.getString("artworkUrl100");
                }
            }
        }
        return null;
    }

    public final String trySubstringMatch(JSONArray results, boolean addThe) throws JSONException {
        String artist = _artist;
        if (addThe) artist = "The " + artist;
        // Lowercasing with Locale.US keeps the containment test independent of the device locale;
        // for example, the title "yesterday" matches a trackName of "Yesterday (Remastered)".
        final String title = _title.toLowerCase(Locale.US);

        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);

            if (artist.equalsIgnoreCase(result.optString("artistName"))) {

                if (result.optString("trackName").toLowerCase(Locale.US).contains(title)
                        || result.optString("trackCensoredName").toLowerCase(Locale.US).contains(title)) {
                    return result.getString("artworkUrl100");
                }
            }
        }
        return null;
    }

    /**
     * Last resort: takes the first result by the artist in response order, even if the track
     * differs.
     */
    public final String tryArtistMatch(JSONArray results, boolean addThe) throws JSONException {
        String artist = _artist;
        if (addThe) artist = "The " + artist;

        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);

            if (artist.equalsIgnoreCase(result.optString("artistName"))) {
                return result.getString("artworkUrl100");
            }
        }
        return null;
    }
}
