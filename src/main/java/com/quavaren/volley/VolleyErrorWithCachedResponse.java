/*
 * Holds an Object because generic requests fill it, so callers cast it back to their request's
 * type.
 */
package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A failed request that still carries the result parsed from the cached response; getCause()
 * gives the original error.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {
	public final Object response;

	public VolleyErrorWithCachedResponse(VolleyError cause, Object response) {
		super(cause);
		this.response = response;
	}
}
