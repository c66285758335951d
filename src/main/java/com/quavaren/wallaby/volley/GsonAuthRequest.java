/*
 * Authenticated Volley request whose JSON response is turned into an object of a given class with
 * Gson, falling back to a cached copy when the network cannot be reached. The constructor
 * configures Gson once per request with BenNamingStrategy field naming and any custom
 * deserializers, each keyed by the type it reports. parseNetworkResponse does the decoding, and
 * parseNetworkError reuses it on cached bytes.
 */
package com.quavaren.wallaby.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

public class GsonAuthRequest<T> extends AuthRequest<T> {
    public final Gson _gson;
    public final Class<T> _clazz;

    public GsonAuthRequest(Class<T> clazz, List<GsonCustomDeserializer<?>> deserializers,
                           AuthRequest.AuthInfo authInfo, int method, String url, String postBody,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(authInfo, method, url, postBody, listener, errorListener);
        GsonBuilder builder = new GsonBuilder()
                .setFieldNamingStrategy(new BenNamingStrategy());
        for (GsonCustomDeserializer<?> deserializer : deserializers) {
            builder.registerTypeAdapter(deserializer.getType(), deserializer);
        }
        _gson = builder.create();
        _clazz = clazz;
    }

    @Override
    public final VolleyError parseNetworkError(VolleyError error) {
        // Only connection failures and timeouts fall back to the cache. The cached body for this
        // URL is re-parsed as if it were a fresh 200 response, and only a non-null result replaces
        // the error with one that carries the cached object alongside the original error.
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            Cache.Entry cacheEntry = _requestQueue.getCache().get(getUrl());
            if (cacheEntry != null && cacheEntry.data != null) {
                Response<T> response = parseNetworkResponse(new NetworkResponse(
                        HttpURLConnection.HTTP_OK, cacheEntry.data,
                        false, 0, cacheEntry.allResponseHeaders));
                if (response.result != null) {
                    return new VolleyErrorWithCachedResponse(error, response.result);
                }
            }
        }
        return error;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset from the response headers, defaulting to UTF-8. An unknown
            // charset or malformed JSON becomes a ParseError, whose null result also makes the
            // cache fallback above give up.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(_gson.fromJson(jsonString, _clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
