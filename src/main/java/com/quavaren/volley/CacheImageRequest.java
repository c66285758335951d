package com.quavaren.volley;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * An {@link ImageRequest} that utilizes the cache when there is no internet connection.
 */
public class CacheImageRequest extends ImageRequest {

	/**
	 * Copies of the constructor arguments, read only when building the redirected request.
	 */
	public final Bitmap.Config _decodeConfig;
	public final Response.Listener<Bitmap> _listener;
	public final int _maxHeight;
	public final int _maxWidth;
	public final ImageView.ScaleType _scaleType;
	public RequestQueue _requestQueue;

	public CacheImageRequest(String url, Response.Listener<Bitmap> listener,
							 int maxWidth, int maxHeight, final ImageView.ScaleType scaleType,
							 Bitmap.Config decodeconfig, Response.ErrorListener errorListener
	) {
		super(url, listener, maxWidth, maxHeight, scaleType, decodeconfig, errorListener);
		_listener = listener;
		_maxWidth = maxWidth;
		_maxHeight = maxHeight;
		_scaleType = scaleType;
		_decodeConfig = decodeconfig;
	}

	@Override
	public void deliverError(final VolleyError error) {
		// Volley reports these statuses as ServerError. The new request keeps the same listeners
		// and tag, so cancelling by tag also reaches the redirect, and this request returns
		// without delivering anything itself.
		if (error instanceof ServerError && error.networkResponse != null) {
			if (error.networkResponse.statusCode == 302 || error.networkResponse.statusCode == 301 ||
					error.networkResponse.statusCode == 303) {
				String redirectUrl = error.networkResponse.headers.get("Location");
				Log.d("CacheImageRequest", "Redirected from " + getUrl() + " to " + redirectUrl);
				Request<Bitmap> request = new CacheImageRequest(redirectUrl, _listener, _maxWidth, _maxHeight, _scaleType, _decodeConfig, getErrorListener());
				request.setTag(getTag());
				_requestQueue.add(request);
				return;
			}
		}

		super.deliverError(error);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> superHeaders = super.getHeaders();
		// Capacity leaves room for the added Accept header; a null map from super is treated as
		// empty.
		Map<String, String> headers = new ArrayMap<>(superHeaders != null ? superHeaders.size() + 1 : 1);
		if (superHeaders != null) {
			headers.putAll(superHeaders);
		}
		headers.put("Accept", "image/*");
		return headers;
	}

	@Override
	public final VolleyError parseNetworkError(VolleyError volleyError) {
		// Only connectivity failures fall back to the cache, which is looked up by the request
		// URL.
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			Cache cache = _requestQueue.getCache();
			String key = this.getUrl();
			Cache.Entry entry = cache.get(key);

			if (entry != null && entry.data != null) {
				// Cached bytes are wrapped as a 200 response so the normal decode path parses
				// them; if decoding yields no bitmap, the original error passes through unchanged.
				NetworkResponse networkResponse = new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data,
						false, 0, entry.allResponseHeaders);

				Response<Bitmap> parsedResponse = this.parseNetworkResponse(networkResponse);

				if (parsedResponse.result != null) {
					volleyError = new CacheImageVolleyError(volleyError, parsedResponse.result);
				}
			}
		}

		return volleyError;
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}

}
