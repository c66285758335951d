package com.quavaren.media.interceptors

import okhttp3.HttpUrl

/**
 * Entries expire after timeout milliseconds measured from when they were set; access to the map is
 * synchronized and expired entries are dropped only when looked up.
 */
internal class ExpiringRedirectCache(private val timeout: Long): RedirectCache<HttpUrl,HttpUrl> {

    private val cache = LinkedHashMap<HttpUrl, Pair<Long,HttpUrl>>()

    @Synchronized
    override fun get(key: HttpUrl): HttpUrl? {
        val item = cache[key]
        if (item != null) {
            val (timestamp, url) = item
            // A timeout of 0 means entries never expire
            return if (timeout == 0L || timestamp + timeout >= System.currentTimeMillis()) {
                url
            } else {
                cache.remove(key)
                null
            }
        }

        return null
    }

    @Synchronized
    override fun set(key: HttpUrl, value: HttpUrl) {
        // Setting an existing key replaces it and restarts its expiry clock.
        cache[key] = System.currentTimeMillis() to value
    }

}
