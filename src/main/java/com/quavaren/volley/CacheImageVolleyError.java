/*
 * Lets an error listener still display the cached bitmap alongside the failure.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

/**
 * A failed image request that still carries the image decoded from the cache.
 */
public class CacheImageVolleyError extends VolleyError {
	public final Bitmap data;

	public CacheImageVolleyError(VolleyError cause, Bitmap data) {
		super(cause);
		this.data = data;
	}
}
