/*
 * Plugs CacheImageRequest into Volley's ImageLoader so each image fetch decodes to RGB_565 bitmaps
 * and reports back under the loader's cache key. An offline failure that carries a bitmap rebuilt
 * from the disk cache is reported as a success rather than an error.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Custom implementation of {@link com.android.volley.toolbox.ImageLoader}
 * that utilizes {@link CacheImageRequest}
 */
public class CacheImageLoader extends ImageLoader {

	public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}

	@Override
	public final Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {

		// RGB_565 stores two bytes per pixel instead of four, halving bitmap memory but dropping
		// alpha.
		return new CacheImageRequest(requestUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				onGetImageSuccess(cacheKey, response);
			}
		}, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				// CacheImageRequest.parseNetworkError wraps a cached bitmap in
				// CacheImageVolleyError on no-connection or timeout errors, so the view still gets
				// an image.
				if (error instanceof CacheImageVolleyError) {
					onGetImageSuccess(cacheKey, ((CacheImageVolleyError) error).data);

				} else {
					onGetImageError(cacheKey, error);
				}
			}
		});
	}

}
