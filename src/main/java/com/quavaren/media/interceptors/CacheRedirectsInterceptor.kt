package com.quavaren.media.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Remembers where each URL last redirected and sends later requests straight to that target,
 * skipping the redirect hop; the cache lives as long as this interceptor.
 */
class CacheRedirectsInterceptor(timeout: Long): Interceptor {

    private val cache = ExpiringRedirectCache(timeout)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalUrl = request.url
        val cachedUrl = cache.get(originalUrl)

        if (cachedUrl != null) {
            // A cached hit is never re-checked or re-cached; its response is returned as is.
            return chain.proceed(request.newBuilder().url(cachedUrl).build())
        }

        val response = chain.proceed(request)
        val newUrl = response.request.url

        // response.request is the final request after any followed redirects, so a differing URL
        // means at least one redirect happened.
        if (originalUrl != newUrl) {
            cache.set(originalUrl, newUrl)
        }
        return response
    }
}
