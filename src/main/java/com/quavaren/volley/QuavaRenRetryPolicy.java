/*
 * The first attempt gets 10 seconds; the retry gets 20 with the default multiplier.
 */
package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * Retry policy for feed requests: a longer timeout than Volley's default, one retry.
 */
public class QuavaRenRetryPolicy extends DefaultRetryPolicy {

	public QuavaRenRetryPolicy() {
		super(10000, 1, DEFAULT_BACKOFF_MULT);
	}
}
