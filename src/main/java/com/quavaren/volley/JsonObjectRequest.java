/*
 * Base for Volley requests whose reply is a JSON object. parseNetworkResponse decodes the body
 * using the charset from the headers and passes the object to createFromJsonObject, which
 * subclasses implement. When the network is unreachable or times out, parseNetworkError reparses
 * the cached body through the same path, so the error listener still gets data. That fallback
 * needs the queue, which setRequestQueue records when the request is added.
 */
package com.quavaren.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Volley request for a JSON object response; subclasses build the delivered result from it.
 */
public abstract class JsonObjectRequest<T> extends JsonRequest<T> {
    /**
     * Null until the request is added to a queue.
     */
    public RequestQueue _requestQueue;

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A null body sends the request with no body.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    /**
     * As in {@link XmlRequest}: on {@link NoConnectionError} or {@link TimeoutError}, a cached
     * response is parsed and delivered inside a {@link VolleyErrorWithCachedResponse}.
     */
    @Override
    public final VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
            // Looks up the cache entry by the request URL.
            Cache.Entry entry = _requestQueue.getCache().get(getUrl());
            if (entry != null && entry.data != null) {
                // Wraps the cached bytes and headers in a synthetic 200 response. If parsing
                // fails, result is null and the original error is returned unchanged.
                T data = parseNetworkResponse(new NetworkResponse(HttpURLConnection.HTTP_OK,
                        entry.data, false, 0L, entry.allResponseHeaders)).result;
                if (data != null) {
                    volleyError = new VolleyErrorWithCachedResponse(volleyError, data);
                }
            }
        }
        return volleyError;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(createFromJsonObject(new JSONObject(json)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A JSONException thrown by createFromJsonObject also ends up here as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    protected abstract T createFromJsonObject(JSONObject jsonObject) throws JSONException;

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }
}
