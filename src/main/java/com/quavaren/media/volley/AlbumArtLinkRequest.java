/*
 * Resolves a cover-art link for a Song by searching the endpoint in ALBUM_ART_URI with the song's
 * artist and title, then choosing one result from the JSON "results" array. parseNetworkResponse
 * runs six matchers from strictest to loosest and stops at the first hit. A match needs the artist
 * name to equal the result's artistName, ignoring case, optionally with "The " in front. The
 * chosen link is rewritten to a larger size, and when nothing matches, an empty string is
 * delivered instead of an error.
 */
package com.quavaren.media.volley;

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
     * The base query already carries entity and limit, so each search returns at most five song
     * entries.
     */
    public static final Uri ALBUM_ART_URI = Uri.parse("http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?entity=song&limit=5");

    public final String _artist;
    public final String _title;
    public final Song _song;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The term is "artist title" joined by one space and appended to the existing query by the
        // Uri builder, which does the encoding; artist "Foo" and title "Bar" add term=Foo%20Bar. A
        // GET sends no body, hence null.
        super(Method.GET, ALBUM_ART_URI.buildUpon().appendQueryParameter("term", song.getArtistName() + " " + song.getTitle()).build().toString(), null, listener, errorListener);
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
            // The charset comes from the response headers and falls back to UTF-8 when none is
            // given.
            final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            final JSONArray results = new JSONObject(jsonString).getJSONArray("results");

            // The order matters: exact title, then title containment, then artist alone, each
            // tried first without and then with the "The " prefix.
            String albumArt = tryExactMatch(results, false);
            if (albumArt == null)
                albumArt = tryExactMatch(results, true);
            if (albumArt == null)
                albumArt = trySubstringMatch(results, false);
            if (albumArt == null)
                albumArt = trySubstringMatch(results, true);
            if (albumArt == null)
                albumArt = tryArtistMatch(results, false);
            if (albumArt == null)
                albumArt = tryArtistMatch(results, true);
            // A miss is a successful empty result, so listeners must check for "" themselves.
            if (albumArt == null)
                albumArt = "";

            // Any "100x100" in the link becomes "600x600"; an empty string passes through
            // unchanged.
            albumArt = albumArt.replace("100x100", "600x600");

            return Response.success(albumArt, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Malformed JSON, a missing "results" array, or a matched entry with no artworkUrl100
            // (getString throws) all become a ParseError for the whole response.
            return Response.error(new ParseError(je));
        }
    }

    public final String tryArtistMatch(JSONArray results, boolean withPrefix) throws JSONException {

        JSONObject obj;
        // With the prefix, artist "Foo" is compared as "The Foo".
        String artist = withPrefix ? "The " + _artist : _artist;

        for (int i = 0; i < results.length(); i++) {
            obj = results.getJSONObject(i);
            if (artist.equalsIgnoreCase(obj.optString("artistName")))
                return obj.getString("artworkUrl100");
        }
        return null;
    }

    public final String tryExactMatch(JSONArray results, boolean withPrefix) throws JSONException {
        JSONObject obj;
        String artist = withPrefix ? "The " + _artist : _artist;
        for (int i = 0; i < results.length(); i++) {
            obj = results.getJSONObject(i);
            if (artist.equalsIgnoreCase(obj.optString("artistName"))) {
                // A result counts if either its plain or its censored track name equals the title,
                // ignoring case.
                if (_title.equalsIgnoreCase(obj.optString("trackName")) ||
                        _title.equalsIgnoreCase(obj.optString("trackCensoredName")))
                    return obj.getString("artworkUrl100");
            }
        }
        return null;
    }

    public final String trySubstringMatch(JSONArray results, boolean withPrefix) throws JSONException {
        JSONObject obj;
        String artist = withPrefix ? "The " + _artist : _artist;
        // Both sides are lowercased with Locale.US, so title "bar" matches trackName "Bar (Live)".
        String title = _title.toLowerCase(Locale.US);

        for (int i = 0; i < results.length(); i++) {
            obj = results.getJSONObject(i);
            if (artist.equalsIgnoreCase(obj.optString("artistName"))) {
                if (obj.optString("trackName").toLowerCase(Locale.US).contains(title) ||
                        obj.optString("trackCensoredName").toLowerCase(Locale.US).contains(title))
                    return obj.getString("artworkUrl100");
            }
        }
        return null;
    }
}
