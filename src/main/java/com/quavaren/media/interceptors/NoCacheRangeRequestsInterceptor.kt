/*
 * OkHttp interceptor that passes plain requests through untouched and rewrites only ranged ones
 * with a no-cache, no-store Cache-Control before sending them down the chain.
 */
package com.quavaren.media.interceptors

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Keeps requests with a Range header out of the HTTP cache: a cached full body must not answer a
 * partial request, and partial media bodies are not stored.
 */
class NoCacheRangeRequestsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests without a Range header keep their own cache rules.
        if (request.header("Range") == null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder()
            .cacheControl(CacheControl.Builder().noCache().noStore().build())
            .build())
    }
}
