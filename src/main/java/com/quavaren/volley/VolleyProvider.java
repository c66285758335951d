/*
 * Lets shared code use one request queue and one image loader.
 */
package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Supplies the app-wide Volley queue and image loader.
 */
public interface VolleyProvider {
	RequestQueue getRequestQueue();

	ImageLoader getImageLoader();
}
