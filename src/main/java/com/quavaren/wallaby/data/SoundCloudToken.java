/*
 * Wraps the JSON returned by a token endpoint and adds an absolute expiry at construction, so the
 * object can be stored and reloaded later without losing when it expires. The nested request posts
 * form parameters for either an authorization code or a refresh token. It parses the reply back
 * into a SoundCloudToken, which stamps expires_at at parse time. isValid checks only that an
 * access token is present, and isExpired only compares the stored expiry with the clock.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SoundCloud OAuth token, kept as the JSON the token endpoint returned plus "expires_at", the
 * time in milliseconds it stops being good, so the stored JSON still knows its expiry.
 */
public class SoundCloudToken {

    /**
     * This is the object passed to the constructor, changed in place there; getJsonObject returns
     * it without copying, so edits through it show up in the token.
     */
    public final JSONObject _json;

    /**
     * Throws JSONException when expires_in cannot be read as a number.
     */
    public SoundCloudToken(JSONObject json) throws JSONException {
        // A fresh token response has only expires_in, in seconds from now.
        if (!json.has("expires_at") && json.has("expires_in")) {
            // For expires_in 3600 received at clock time T ms, expires_at becomes T + 3,600,000.
            // An existing expires_at is kept, so reloading a stored token does not push its expiry
            // forward.
            json.put("expires_at", System.currentTimeMillis() + json.getLong("expires_in") * 1000L);
        }
        _json = json;
    }

    public String getAccessToken() {
        // A missing key gives optString's default instead of throwing.
        return _json.optString("access_token");
    }

    public JSONObject getJsonObject() {
        return _json;
    }

    /**
     * Without an expiry the token never expires.
     */
    public boolean isExpired() {
        // The comparison is >=, so the token already counts as expired at its exact expiry
        // millisecond. optLong reads a non-numeric value as 0, which is in the past, so such a
        // token also counts as expired.
        return _json.has("expires_at") && System.currentTimeMillis() >= _json.optLong("expires_at");
    }

    public boolean isValid() {
        // This checks presence only, so an expired token that still has its access token passes.
        return !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * Trades a connect code, or the refresh token of an expired token, for a new token.
     */
    public static class SoundCloudTokenRequest extends Request<SoundCloudToken> {
        public static final String TOKEN_URL = "https://api.soundcloud.com/oauth2/token";

        public final Response.Listener<SoundCloudToken> _listener;
        /**
         * A capacity of 5 covers the most entries ever set: client id, secret, grant type,
         * redirect and code.
         */
        public final Map<String, String> _params = new HashMap<>(5);

        /**
         * The refresh form reads refresh_token from the expired token's JSON; if that key is
         * absent, optString's default is sent and no error is raised.
         */
        public SoundCloudTokenRequest(String clientId, String clientSecret, SoundCloudToken expired,
                                      Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            // Delegating first puts in the client id and secret, and the lines after it add the
            // grant fields.
            this(clientId, clientSecret, listener, errorListener);
            _params.put("grant_type", "refresh_token");
            _params.put("refresh_token", expired.getJsonObject().optString("refresh_token"));
        }

        public SoundCloudTokenRequest(String clientId, String clientSecret, String code,
                                      Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            this(clientId, clientSecret, listener, errorListener);
            _params.put("grant_type", "authorization_code");
            // Must match the redirect the connect page was opened with.
            _params.put("redirect_uri", "quavaren://oauth/soundcloud");
            _params.put("code", code);
        }

        private SoundCloudTokenRequest(String clientId, String clientSecret,
                                       Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            // As a POST, Volley's Request encodes getParams as a form body.
            super(Method.POST, TOKEN_URL, errorListener);
            _listener = listener;
            _params.put("client_id", clientId);
            _params.put("client_secret", clientSecret);
        }

        @Override
        protected Map<String, String> getParams() {
            // Returns the live map, not a copy.
            return _params;
        }

        @Override
        protected Response<SoundCloudToken> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, with UTF-8 used when none is
                // given.
                final String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // A null cache entry keeps Volley from caching the token reply; the constructor
                // adds expires_at based on the time of parsing.
                return Response.success(new SoundCloudToken(new JSONObject(json)), null);
            } catch (UnsupportedEncodingException | JSONException e) {
                // A bad charset or malformed JSON reaches the error listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(SoundCloudToken response) {
            // Only reached after a successful parse; errors go to the error listener passed to
            // super.
            _listener.onResponse(response);
        }
    }
}
