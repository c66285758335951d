/*
 * Helpers for SoundCloud OAuth and favouriting: they build the connect URL, read the authorization
 * code from the redirect, and provide a Volley POST that adds a track to the signed-in user's
 * favourites.
 */
package com.quavaren.wallaby.util;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.SoundCloudToken;

public class SoundCloudUtil {
    private static final String SC_ADD_FAVORITE = "https://api.soundcloud.com/me/favorites/";

    public static class Endpoints {
    }

    /**
     * The redirect URI uses the app's own scheme, so the connect page hands control back to the
     * app; response_type=code asks for an authorization code, which getCodeFromConnectResponse
     * then extracts.
     */
    public static String getConnectUrl(String appId) {
        return Uri.parse("https://soundcloud.com/connect").buildUpon()
                .appendQueryParameter("client_id", appId)
                .appendQueryParameter("redirect_uri", "quavaren://oauth/soundcloud")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("display", "popup")
                .build().toString();
    }

    public static String getCodeFromConnectResponse(String url) {
        // Returns null when the URL has no code parameter.
        return Uri.parse(url).getQueryParameter("code");
    }

    public static class SoundCloudAddFavoriteRequest extends StringRequest {

        public SoundCloudAddFavoriteRequest(SoundCloudToken token, String trackId,
                                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
            this(token.getAccessToken(), trackId, listener, errorListener);
        }

        public SoundCloudAddFavoriteRequest(String token, String trackId,
                                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
            // The track id and token are appended as given, without encoding, and the token
            // travels as the oauth_token query parameter rather than as a header.
            super(Method.POST, SC_ADD_FAVORITE + trackId + "?oauth_token=" + token, listener, errorListener);
        }
    }
}
